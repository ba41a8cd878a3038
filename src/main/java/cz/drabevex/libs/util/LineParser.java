package cz.drabevex.libs.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class LineParser {

	private ByteBuffer lineBuffer;

	private int state = ST_READING;

	public static final int ST_READING = 0;
	public static final int ST_CR = 1;      // 13
	public static final int ST_LF = 2;      // 10
	public static final int ST_LINE = 3;

	public static final byte BYTE_CR = 13;  // do not change!!!
	public static final byte BYTE_LF = 10;  // do not change!!!

	public void reset() {
		state = ST_READING;
		lineBuffer.clear();
	}

	public LineParser(int capacity) {
		lineBuffer = ByteBuffer.allocate(capacity);
	}

	public boolean parse(ByteBuffer buffer) {

		// můžeme začít číst novou řádku
		if (state == ST_LINE) reset();

		// procesuj data v bufferu
		int pos = buffer.position();
		while (state != ST_LINE && pos < buffer.limit()) {
			byte b = buffer.get(pos);

			switch (state) {

			case ST_READING:
				if (b == BYTE_CR) {        // čteme řádek, a najednou přišel CR

					state = ST_CR;

				} else if (b == BYTE_LF) { // čteme řádek, a najednou přišel LF

					state = ST_LF;

				} else {
					// NOTE: truncate the remaining data
					if (lineBuffer.position()<lineBuffer.limit())
						lineBuffer.put(b);
				}
				break;

			case ST_CR:
				if (b == BYTE_LF) {        // minule přišel CR a teďka přišel LF
					// řádek načten a CRLF je jako konec řádku plný dostatek
					state = ST_LINE;
					// posuň pozici bufferu o tento konec řádku včetně znaků CRLF
					buffer.position(pos + 1);

				} else {
					// minule přišel CR a teďka CR není... linka načtena...
					// vrať ale nechej v bufferu znak co nejde, bude to první znak další linky
					state = ST_LINE;
					// posuň pozici bufferu o konec řádku, NE však navíc: NECHEJ v bufferu b, debilko :-)
					buffer.position(pos);
				}

				break;

			case ST_LF:
				if (b == BYTE_CR) {        // minule přišel LF a teďka přišel CR
					// řádek načten a LFCR je jako konec řádku plný dostatek
					state = ST_LINE;
					// posuň pozici bufferu o tento konec řádku včetně znaků LFCR
					buffer.position(pos + 1);

				} else {
					// vrať ale nechej v bufferu znak co nejde, bude to první znak další linky
					state = ST_LINE;
					// posuň pozici bufferu o konec řádku, NE však navíc: NECHEJ v bufferu b, debilko :-)
					buffer.position(pos);
				}
				break;
			} // switch

			pos++;

		} // while

		// a line not yet ended: its bytes are taken, so a longer buffer goes on after them
		if (state != ST_LINE) buffer.position(pos);

		return state == ST_LINE;
	}

	public String getLine() {
		return new String(lineBuffer.array(), 0, lineBuffer.position(), StandardCharsets.UTF_8);
	}

	public ByteBuffer getLineBuffer() {
		return lineBuffer;
	}
}
