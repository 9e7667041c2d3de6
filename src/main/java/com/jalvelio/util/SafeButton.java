package com.jalvelio.util;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/** 
 * This class ensures that button updates by background threads happen safely.
 * <p>
 * <p>The class handles any background requests to change a JButton, ie. setEnabled or setText
 * <p>If the request is run by the Event Dispatcher Threads it will be handled immediatly, otherwise it will ask the EDT to run the work.
 */
public class SafeButton {
	
	private JButton button;
	
	/**
	 * Work codes switched on in SafeButtonThread.run; any other code does nothing.
	 */
	final static byte SET_ENABLE=0x0;
	final static byte SET_LABEL=0x1;
	final static byte DO_CLICK=0x2;
	final static byte SET_COMMAND=0x3;
	
	public SafeButton(JButton button)
	{
		this.button = button;		
	}
		
	private static final class SafeButtonThread implements Runnable
	{
		byte work;
		Object object;
		private JButton button;
		public SafeButtonThread(JButton button,byte work,Object object)
		{
			this.object = object;
			this.work = work;
			this.button = button;
		}
		/**
		 * Used only for DO_CLICK, which reads no object.
		 */
		public SafeButtonThread(JButton button,byte work)
		{
			this.work = work;
			this.button = button;
		}
		public void run()
		{
			switch(work)
			{
				// SET_ENABLE expects a Boolean and the others a String; a wrong type throws
				// ClassCastException on the EDT.
				case SET_ENABLE:button.setEnabled(((Boolean)object).booleanValue());break;
				case SET_LABEL: button.setText((String)object);break;
				case DO_CLICK: button.doClick();break;
				case SET_COMMAND: button.setActionCommand((String)object);break;
			}
		}
	}
	
	public void setActionCommand(String val)
	{
		// On the EDT the change happens at once. From any other thread it is queued, and the call
		// returns before the button changes.
		if(SwingUtilities.isEventDispatchThread())
			button.setActionCommand(val);
		else
			SwingUtilities.invokeLater(new SafeButtonThread(button,SET_COMMAND,val));
	}
	
	public void setEnabled(boolean val)
	{
		if(SwingUtilities.isEventDispatchThread())
			button.setEnabled(val);
		else
			SwingUtilities.invokeLater(new SafeButtonThread(button,SET_ENABLE,Boolean.valueOf(val)));
	}
	
	public void setLabel(String text)
	{
		if(SwingUtilities.isEventDispatchThread())
			button.setText(text);
		else
			SwingUtilities.invokeLater(new SafeButtonThread(button,SET_LABEL,text));
	}
	
	public void doClick()
	{
		if(SwingUtilities.isEventDispatchThread())
			button.doClick();
		else
			SwingUtilities.invokeLater(new SafeButtonThread(button, DO_CLICK));
	}	
}
