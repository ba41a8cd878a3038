<p>admin area of ${session.uid}</p>
