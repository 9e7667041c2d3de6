/*
 * Walks a directory tree and hands every file that its filtered listing returns to a
 * caller-supplied operation, paired with the Spec that found it. In each directory the filtered
 * listing is handled first. Then, if recurse is set, an unfiltered listing is scanned and each
 * subdirectory is visited depth-first with a child spec derived from the parent. Specs carry the
 * path, filter and recurse flag down the tree, plus an extra value whose type the caller chooses.
 */
package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.util.file.DirIterator;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for iterating recursively through a file set and performing some action
 * on each file matching the spec's filter.
 */

public class FileSetScanner {
	
	public static abstract class Spec<T> {
		public final String path;
		public final String filter;
		public final boolean recurse;
		public final T extra;

		public Spec(String path, String filter, boolean recurse, T extra) {
			this.path = path;
			this.filter = filter;
			this.recurse = recurse;
			this.extra = extra;
		}
						
		/**
		 * Called once for each subdirectory found during recursion; the returned spec is what the
		 * nested scan uses.
		 */
		public abstract Spec<T> deriveChildSpec(String name);		
	}
	
	public static class BasicSpec extends Spec<Object> {
								
		public BasicSpec(String path, String spec, boolean recurse) {
			super(path,spec,recurse,null);
		}
				
		public BasicSpec deriveChildSpec(String name) {
			return new BasicSpec(path + File.separatorChar + name,filter,recurse);
		}
	}
	
	public static BasicSpec createBasicSpec(String path, String spec, boolean recurse) {
		return new BasicSpec(path,spec,recurse);
	}		
	
	/**
	 * Adapter for callers that only want the File: it wraps the operation so that the spec half of
	 * each pair is dropped.
	 */
	public void forEachMatch(String path, String spec, boolean recurse, final Operation<File> operation) throws IOException {	
		forEachMatch(new BasicSpec(path,spec,recurse),new Operation<Pair<Spec<Object>,File>>() {
			public void perform(Pair<Spec<Object>, File> e) {
				operation.perform(e.getRight());
			}
		});
	}
	
	public <T> void forEachMatch(Spec<T> spec, Operation<Pair<Spec<T>,File>> operation) throws IOException {
		DirIterator it = null;
		
	 	try {
	 		// A missing directory is not an error: the iterator stays null and only the recursive
	 		// step below can still run, where the same miss ends the call.
	 		it = DirIteratorFactory.createIterator(spec.path,spec.filter,false);
	 	} catch(FileNotFoundException e) {
	 		//ignore
	 	}
        
	 	if(it != null) {
			try {
				while(it.hasMoreFiles()) {
                    FileInfo info = it.nextFile();
                    
                    //implement a File that returns the exact file size
                    final long fileSize = info.getFileSize();
                    // Overrides length so callers get the size reported by the listing, not a
                    // fresh file-system query.
                    File f = new File(info.getPath()) {
                    	public long length() {
                    		return fileSize;
                    	}
                    };
                    
                    operation.perform(new Pair<Spec<T>,File>(spec,f));
                }					
			} finally {
				if(it != null) { it.close(); }
			}
	 	}
		
	 	if(spec.recurse) {                                
	 		it = null;
	 		try {
	 			it = DirIteratorFactory.createIterator(spec.path);
	 		} catch(FileNotFoundException e) {
	 			return; //just drop out here.. we've already checked the top level
	 		}
                       
                      try {    
                    	  while(it.hasMoreFiles()) {
                    		  FileInfo info2 = it.nextFile();
                    		  if(info2.isDirectory()) {                            			   
                    			  forEachMatch(spec.deriveChildSpec(info2.getFileName()),operation);   		    		  
                    		  }    		          		 
                    	  }
                      } finally {
                        if(it != null) { it.close(); } 
                      }                                                        
                }           					
	}
}
