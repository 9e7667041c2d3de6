/*
 * Shows a large log file without loading it all. It keeps a byte offset into the file, and each
 * refill reads one fixed-size page from that offset into the list model. Keys, the mouse wheel and
 * a separate scroll bar move the offset, either one line at a time (lineUp and lineDown scan small
 * blocks for line feeds) or as a fraction of the file size (determinePosition), and then call
 * populate. All handlers share the offset, the fraction and the size, and most of them set the
 * scroll bar value back from the offset afterwards.
 */
package com.jalvelio.agentconsole.logviewing;

import com.jalvelio.util.gui.LogListModel;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

class BigLogViewer {

	private static final Logger log = Logger
			.getLogger(BigLogViewer.class);

	private File file;
	private FileInputStream in;
	private FileChannel channel;
	private LogPanel parent;
	private LogListModel logcontent;
	private JList logList;
	private JScrollPane view;
	private GlobalScroll scroll;
	/**
	 * Fraction of the file, from 0 to 1, that determinePosition turns into an offset; lineUp and
	 * lineDown keep it in step with position.
	 */
	private float percent;
	/**
	 * File length read once in the constructor; growth of the file after that is not counted.
	 */
	private long size;
	/**
	 * Byte offset from which populate reads; it may sit mid-line or on a line feed, because
	 * populate skips to the next line start.
	 */
	private long position;

	public BigLogViewer(File file, LogPanel parent) {
		this.file = file;
		this.parent = parent;
		percent = 0.0f;
		position = 0;
		size = file.length();
		try {
			in = new FileInputStream(this.file);
			channel = in.getChannel();
		} catch (FileNotFoundException e) {
			log.warn("Exception", e);
		}
		logcontent = new LogListModel();
		logList = new JList(logcontent);
		logList.setCellRenderer(new LogCellRenderer());
		logList.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Consuming the event stops the JList from also moving its own selection on these
				// keys.
				e.consume();
				int key = e.getKeyCode();
				if (key == KeyEvent.VK_PAGE_UP) {
					for (int i = 0; i < 40; i++) {
						BigLogViewer.this.lineUp();
					}
					BigLogViewer.this.populate();
					// Maps the offset to the bar range, e.g. offset 500 000 of a 1 000 000 byte
					// file with maximum 100 001 gives value 50 000.
					scroll.setValue((int) (position / (float) size * scroll
							.getMaximum()));
				} else if (key == KeyEvent.VK_PAGE_DOWN) {
					for (int i = 0; i < 40; i++) {
						// Refills after each step because isLastCellVisible measures the rows
						// currently in the list.
						if (!isLastCellVisible()) {
							BigLogViewer.this.lineDown();
							BigLogViewer.this.populate();
						}
					}
					scroll.setValue((int) (position / (float) size * scroll
							.getMaximum()));

				} else if (key == KeyEvent.VK_HOME) {
					percent = 0;
					BigLogViewer.this.determinePosition();
					BigLogViewer.this.populate();
					scroll.setValue(scroll.getMinimum());
				} else if (key == KeyEvent.VK_END) {
					percent = 1;
					BigLogViewer.this.determinePosition();
					BigLogViewer.this.populate();

					// After jumping to the end of the file, steps back until the page fills the
					// view.
					while (isLastCellVisible()) {
						BigLogViewer.this.lineUp();
						BigLogViewer.this.populate();
					}

					scroll.setValue(scroll.getMaximum());
				} else if (key == KeyEvent.VK_UP) {
					BigLogViewer.this.lineUp();
					BigLogViewer.this.populate();
					scroll.setValue((int) (position / (float) size * scroll
							.getMaximum()));
				} else if (key == KeyEvent.VK_DOWN) {
					if (!isLastCellVisible()) {
						BigLogViewer.this.lineDown();
						BigLogViewer.this.populate();
						scroll.setValue((int) (position / (float) size * scroll
								.getMaximum()));
					}
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
		});

		scroll = new GlobalScroll();
		view = new JScrollPane(logList);
		// The list holds only one page, so its own bar is hidden and wheel scrolling is disabled;
		// the GlobalScroll and the listener below move through the whole file instead.
		view.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		view.setWheelScrollingEnabled(false);
		view.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent arg) {
				// Only unit scrolls are handled; a negative rotation means upward.
				if (arg.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
					int total = arg.getWheelRotation();
					if (total < 0) {
						total = total * -1;
						for (int i = 0; i < total; i++)
							BigLogViewer.this.lineUp();
					} else if (total > 0) {
						for (int i = 0; i < total; i++)
							BigLogViewer.this.lineDown();
					}
					BigLogViewer.this.populate();

					while (isLastCellVisible()) {
						BigLogViewer.this.lineUp();
						BigLogViewer.this.populate();
					}

					if (position == 0) {
						scroll.setValue(scroll.getMinimum());
					} else
						scroll
								.setValue((int) (position / (float) size * scroll
										.getMaximum()));
				}
			}
		});
		// Replaces whatever the parent pane showed before.
		parent.getPane().removeAll();
		parent.getPane().add(view,
				"spany, h 100:1800:1800, w 100:1800:1800");
		parent.getPane().add(scroll, "growy, spany, wrap");
		parent.validate();
		populate();
	}

	private void determinePosition() {
		// Example: size 2 000 000 and percent 0.25 give offset 500 000, usually mid-line; populate
		// then skips to the next line start.
		position = (long) (size * percent);
	}

	private void populate() {

		try {
			logcontent.removeAllElements();
			view.invalidate();
			ByteBuffer buffer = ByteBuffer
					.allocate(LogViewingConstants.PAGE);
			channel.position(position);
			if (channel.read(buffer) != -1) {
				int len = buffer.position();
				int pos = 0;
				int oldPos = 0;
				buffer.rewind();
				byte[] buf = buffer.array();
				boolean findLine;
				// At offset 0 the first line is complete; anywhere else the bytes through the
				// first LF belong to a line that starts before the offset, and they are skipped.
				if (position == 0)
					findLine = false;
				else
					findLine = true;
				// Each LF closes a row from oldPos through that LF, so the LF stays in the string,
				// decoded with the platform default charset; bytes after the page's last LF are
				// not shown, e.g. "ab\ncd\nef" gives two rows.
				while (pos < len) {

					if (findLine) {
						do {
							if (buf[pos++] == (0x0a)) {
								break;
							}
						} while (pos < len);
						oldPos = pos;
						findLine = false;
					}
					byte c = buf[pos++];

					if (c == (0x0a)) {
						String str = new String(buf, oldPos, pos - oldPos);
						oldPos = pos;
						logcontent.addFast(str);

					}
				}
			}
			// Rows are added with addFast and published together by this one call.
			logcontent.updateAll();
			view.revalidate();
			parent.repaint();
		} catch (Exception e) {
			log.warn("Exception", e);
		}
	}

	private void lineUp() {
		try {
			if (position != 0) {

				ByteBuffer buffer = ByteBuffer
						.allocate(LogViewingConstants.LINE);
				// In the single-block case this is also the block index of the byte just before
				// the old offset, so capping pos to it keeps the backward scan from passing the
				// old offset.
				Long oldPos = position - 1;
				position -= LogViewingConstants.LINE;

				if (position < 0) {
					position = 0;
				}

				channel.position(position);

				channel.read(buffer);
				int pos = buffer.position() - 1;

				buffer.rewind();

				if (oldPos < pos) {
					pos = oldPos.intValue();
				}

				byte[] buf = buffer.array();

				// Scans backward for the nearest LF. Example: offset 5000 reads from 3976, scans
				// from index 1023, and an LF at byte 4800 makes the offset 4800; populate then
				// shows from 4801. Index 0 is never tested, so with no LF the offset becomes the
				// block start.
				for (; pos > 0; pos--) {
					byte c = buf[pos];
					if (c == (0x0a))
						break;
				}

				position += (long) pos;

				percent = position / (float) size;
			}
		} catch (Exception e) {
			log.warn("Exception", e);
		}
	}

	private void lineDown() {
		try {
			ByteBuffer buffer = ByteBuffer
					.allocate(LogViewingConstants.LINE);
			channel.position(position);

			if (channel.read(buffer) != -1) {
				int len = buffer.position();

				int pos = 0;

				buffer.rewind();

				byte[] buf = buffer.array();

				// Moves just past the first LF, or by the bytes read if none is found. An offset
				// on an LF at 4800 becomes 4801. At end of file the read returns -1 and nothing
				// changes.
				do {
					if (buf[pos++] == (0x0a)) {							
						break;
					}
				} while (pos < len);

				position += (long) pos;

				percent = position / (float) size;
			}
		} catch (Exception e) {
			log.warn("Exception", e);
		}

	}

	private boolean isLastCellVisible() {
		// Below 90 % of the file this reports false without measuring; beyond that, true means
		// rows times row height is shorter than the viewport minus 50 pixels. With no rows
		// getCellBounds gives null and the catch returns true.
		if (percent > 0.9) {
			try {
				int length = logcontent.getSize()
						* logList.getCellBounds(0, 0).height;
				int size = view.getHeight() - 50;
				return (length < size);
			} catch (Exception e) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Covers 0 to 100 000 with a visible amount of 1; the maximum is max plus 1 so the value can
	 * reach max.
	 */
	class GlobalScroll extends JScrollBar {
		private int min;
		private int max;
		private int blockInc;
		private int unitInc;

		public GlobalScroll() {
			super(JScrollBar.VERTICAL);
			min = 0;
			max = 100000;
			blockInc = 1;
			unitInc = 1;
			this.setMinimum(min);
			this.setMaximum(max + blockInc);
			this.setBlockIncrement(blockInc);
			this.setUnitIncrement(unitInc);
			this.setEnabled(true);
			this.setVisibleAmount(this.getBlockIncrement());
			this.addAdjustmentListener(new AdjustmentListener() {

				// Last value seen outside a drag, used to tell the direction of the next change.
				int oldVal = 0;
				@Override
				public void adjustmentValueChanged(AdjustmentEvent e) {
					int newVal = e.getValue();

					// A drag jumps to a fraction of the file (25 000 / 100 000 goes a quarter in).
					// Any other change, including setValue, moves exactly one line, whatever its
					// size.
					if (e.getValueIsAdjusting()) {
						percent = e.getValue()
								/ (float) max;
						determinePosition();
						populate();
					} else {
						int change = newVal - oldVal;

						if (change <= -1) {
							BigLogViewer.this.lineUp();
							BigLogViewer.this.populate();
						} else if (change >= 1) {
							BigLogViewer.this.lineDown();
							BigLogViewer.this.populate();
						}
						oldVal = newVal;
					}

					while (isLastCellVisible()) {
						BigLogViewer.this.lineUp();
						BigLogViewer.this.populate();
					}
				}

			});
		}
	}
}
