/*
 * Keeps two lookups between tree nodes and integer ids in step, and turns an object into bytes
 * with Java serialization. Ids are positions in the vector, so both maps change together under the
 * caller's lock.
 */
package com.jalvelio.agentservice.backuptree.remote;

import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoI;
import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoTreeNodeI;
import com.jalvelio.agentframework.selection.old.DirInfoAbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Helper methods for the backup selection tree.
 */
public class RemoteUtils
{
	public static void updateMaps(Vector<DirInfoTreeNodeI> id2Node, HashMap<DirInfoTreeNodeI,Integer> node2Id, DirInfoI removed[], DirInfoAbs added[], Object lock)
	{
		synchronized (lock)
		{
			// Removals run first, and each removed node's slot is set to null rather than deleted,
			// so other ids keep their positions.
			int i = 0;
			while(i < removed.length)
			{
				Integer key = node2Id.remove(removed[i]);
				id2Node.setElementAt(null, key);
				i++;
			}
			i = 0;
			// With five slots and id 2 removed, the vector still holds five entries and the next
			// added node gets id 5.
			while(i < added.length)
			{
				// new ids are always appended, removed slots stay empty
				Integer key = new Integer(id2Node.size());
				((Vector) id2Node).add(added[i]);
				((HashMap) node2Id).put(added[i], key);
				i++;
			}
		}
	}
	
	public static byte[] streamToByteArray(Object o)
	{
		byte[] returnArray = null;
		ByteArrayOutputStream bytearrOS = null;
		ObjectOutputStream objOS = null;
		try
		{
			bytearrOS = new ByteArrayOutputStream(200);
			objOS = new ObjectOutputStream(bytearrOS);
			objOS.writeObject(o);
			// ObjectOutputStream buffers its data, so without this flush the byte array could miss
			// the end.
			objOS.flush();
			returnArray = bytearrOS.toByteArray();
		}
		catch(IOException ioEx)
		{
			// On failure this logs a warning and the method returns null.
			Logger.getLogger(RemoteUtils.class).warn("IOException", ioEx);
		}
		finally
		{
			try
			{
				if(objOS != null)
					objOS.close();
			}
			catch (IOException e)
			{
			}
		}

		return returnArray;
	}
}
