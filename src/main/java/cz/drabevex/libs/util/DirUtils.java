/*
 * Walks directory trees with java.nio file visitors: one walk records the newest file modification
 * time across several roots, the other deletes a tree, removing files before their directory. The
 * delete visitor holds no state, so one shared instance serves every call, while the timestamp
 * visitor accumulates a maximum and is therefore created fresh per call.
 */
package cz.drabevex.libs.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

public final class DirUtils {

	public static long findLastChangeInDir(File dir) {
		return findLastChangeInDir(dir.toPath());
	}

	/**
	 * All roots share one visitor, so the result is the maximum over every root; an IOException
	 * stops the walk and the maximum found so far is returned, and -1 means no file was seen, e.g.
	 * only empty directories.
	 */
	public static long findLastChangeInDir(Path... dirs) {
		final LastModifiedFileVisitor visitor = new LastModifiedFileVisitor();
		try {
			for (Path dir : dirs) {
				java.nio.file.Files.walkFileTree(dir, visitor);
			}
		} catch(IOException err) {
			// return whatever has been found so far
		}
		return visitor.result();
	}
	
	/**
	 * A missing path or a plain file is ignored without error.
	 */
	public static void deleteDir(Path targetDir) throws IOException {
		if (!java.nio.file.Files.isDirectory(targetDir)) {
			return;
		}
		java.nio.file.Files.walkFileTree(targetDir, DELETE_DIR_VISITOR);
	}
	
	/**
	 * {@link java.nio.file.FileVisitor}, který najde nejpozději modifikovaný soubor a vrátí
	 * timestamp jeho modifikace.
	 * 
	 */
	static final class LastModifiedFileVisitor extends SimpleFileVisitor<Path> {
		/**
		 * Stays -1 until a file is visited; only files count, directory modification times are
		 * never read.
		 */
		private long timestamp = -1;

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			Objects.requireNonNull(attrs);
			timestamp = Math.max(attrs.lastModifiedTime().toMillis(), timestamp);
			return FileVisitResult.CONTINUE;
		}

		public long result() {
			return timestamp;
		}
	}
	
	/**
	 * {@link java.nio.file.FileVisitor}, který smaže adresářovou strukturu.
	 * 
	 */
	static final class DeleteDirVisitor extends SimpleFileVisitor<Path> {
		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			Objects.requireNonNull(dir);
			java.nio.file.Files.delete(dir);
			return FileVisitResult.CONTINUE;
		}
		
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			Objects.requireNonNull(file);
			java.nio.file.Files.delete(file);
			return FileVisitResult.CONTINUE;
		}
	}

	private DirUtils() {
		super();
		throw new AssertionError(); // class shall not be instantiated
	}
	private static final DeleteDirVisitor DELETE_DIR_VISITOR = new DeleteDirVisitor();
}
