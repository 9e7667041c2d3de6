/*
 * Draws each progress-log entry as HTML text, reading its first character as a type tag and
 * dropping the two-character prefix: "E" entries in red, "W" in blue, "M" in the list's foreground
 * color, and any other entry shown whole.
 */
package com.jalvelio.agentconsole.restore;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
class ProgressLogCellRenderer extends JLabel implements ListCellRenderer {

        public ProgressLogCellRenderer() {
        }

        public Component getListCellRendererComponent(JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
        {
            String s = value.toString();
            setFont(list.getFont());
            setBackground(list.getBackground());

            // Entries of three characters or fewer return the reused component unchanged, so it
            // keeps the text and color of the previously rendered cell.
            if (s.length()<=3) return this;

            setText("<html>" + s.substring(2)+"</html>");
            if (s.charAt(0)=='E')
                setForeground(Color.red);
            else
                if (s.charAt(0)=='W')
                    setForeground(Color.blue);
                else
                    if (s.charAt(0)=='M')
                        setForeground(list.getForeground());
                    else {
                        setText("<html>" + s+"</html>");
                        setForeground(list.getForeground());
                    }
            return this;
        }
}
