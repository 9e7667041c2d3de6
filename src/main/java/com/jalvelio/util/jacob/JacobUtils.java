package com.jalvelio.util.jacob;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JacobUtils {

	/**
	 * Set up the Log4j Logger.
	 */
	private static Logger log4j = Logger.getLogger(JacobUtils.class);

	/**
	 * Safely release the Dispatch object.
	 * 
	 * @param ax an ActiveXComponent, can be null.
	 */
	public static void safeRelease(ActiveXComponent ax) {
		// The cast selects the Dispatch overload; without it this call would recurse into itself.
		safeRelease((Dispatch) ax);
	}

	/**
	 * Safely release the Dispatch object.
	 * 
	 * @param dispatch a Dispatch object
	 */
	public static void safeRelease(Dispatch dispatch) {
		if (dispatch == null) {
			return;
		}

		// Failures are logged and swallowed so that a release inside a finally block cannot hide
		// the caller's exception.
		try {
			dispatch.safeRelease();
		} catch (Exception e) {
			log4j.warn("Exception", e);
		}
	}

	/**
	 * Close the given connection.
	 * 
	 * @param conn The connection to close, can be null.
	 */
	public static void close(Connection conn) {
		if (conn == null) {
			return;
		}

		try {
			conn.Close();
		} catch (Exception e) {
			log4j.warn("Exception", e);
		}
	}

	/**
	 * Create a list from the resultset.  Each row in the resultset is an entry in the list, and each item in each row is
	 * an element of a String[] in the entry list.  After creating the list, the method will safely release the resultset.
	 * 
	 * @param rs the recordset to read
	 * @return one String[] per row
	 */
	public static List<String[]> buildListFromRs(Recordset rs) {
		List<String[]> list = new ArrayList<String[]>();
		Fields fs = null;
		try {
			// A null rs throws here; the finally block still runs and skips both null references.
			fs = rs.getFields();
			int columns = fs.getCount();

			// No data?
			if (rs.getEOF()) {
				// An empty recordset yields an empty list; the finally block still releases fs and
				// rs.
				return list;
			}

			rs.MoveFirst();
			while (!rs.getEOF()) {
				String[] row = new String[columns];

				for (int i = 0; i < fs.getCount(); i++) {
					Field f = fs.getItem(i);
					try {
						// Each value is stored as its toString text; a null value throws here.
						row[i] = f.getValue().toString();
					} finally {
						// Each Field is released right after it is read, even when reading it
						// fails.
						safeRelease(f);
					}
				}

				list.add(row);
				rs.MoveNext();
			}
		} finally {
			// The recordset is released but not closed; callers must not use rs after this
			// returns.
			safeRelease(fs);
			safeRelease(rs);
		}

		return list;
	}

	/**
	 * Close the given RecordSet.
	 * 
	 * @param rs The RecordSet to close, can be null.
	 */
	public static void close(Recordset rs) {
		if (rs == null) {
			return;
		}

		try {
			rs.Close();
		} catch (Exception e) {
			log4j.warn("Exception", e);
		}
	}

}
