package com.jalvelio.util;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.util.gui.StatusEvent;
import com.jalvelio.util.gui.StatusListenerI;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** 
 * This class is responsable for safely obtaining a thread to update a JLabel
 * <p>
 * <p>The class handles any background requests to change a JLabel, ie. setText or setIcon
 * <p>If the request is run by the Event Dispatcher Threads it will be handled immediatly, otherwise it will ask the EDT to run the work.
 */
public class SafeLabel implements StatusListenerI {
	
	/**
	 * Work codes switched on in SafeLabelThread.run.
	 */
	private static final byte SET_TEXT=0x0;
	private static final byte SET_ICON=0x1;
	
	
	private javax.swing.JLabel label;
	
	public SafeLabel(String text)
	{
		label = new JLabel(text);
	}
	
	public JLabel getJLabel()
	{
		return label;
	}
	
	private static final class SafeLabelThread implements Runnable
	{
		byte work;
		String s;
		AppImage cacheIdx;
		JLabel label;
		public SafeLabelThread(JLabel label,String s, byte work)
		{
			this.s = s;
			this.work = work;
			this.label = label;
		}
		public SafeLabelThread(JLabel label,AppImage cacheIdx, byte work)
		{
			this.cacheIdx = cacheIdx;
			this.work = work;
			this.label = label;
		}
		public void run()
		{
			switch(work)
			{
				case SET_TEXT:label.setText(s);break;
				// The icon is looked up when the queued work runs on the EDT, not when setIcon is
				// called.
				case SET_ICON: label.setIcon(ImageCache.getIcon(cacheIdx));break;
			}
			// Each instance runs its work once; a second run would find label null.
			this.label = null;
		}
	}
	
	public void setText(String s)
	{
		if(SwingUtilities.isEventDispatchThread())
			label.setText(s);
		else
			SwingUtilities.invokeLater(new SafeLabelThread(label,s,SET_TEXT));
	}
	
	/**
	 * Status events may arrive on any thread; setText moves the update onto the EDT.
	 */
	public void statusChanged(StatusEvent event)
	{
		setText(event.text);
	}
	
	public void setIcon(AppImage cacheIdx)
	{
		if(SwingUtilities.isEventDispatchThread())
			label.setIcon(ImageCache.getIcon(cacheIdx));
		else
			SwingUtilities.invokeLater(new SafeLabelThread(label,cacheIdx,SET_ICON));
	}
	
}
