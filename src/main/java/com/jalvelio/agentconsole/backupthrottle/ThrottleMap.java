package com.jalvelio.agentconsole.backupthrottle;

import com.jalvelio.agentframework.backupthrottle.SlottedWeeklyScheduleModel;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.type.Cast;
import com.jalvelio.util.type.HourMinute;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that renders a {@link SlottedWeeklyScheduleModel}
 * in a table (one row for each day) and allows the user to 
 * specify throttle for each time period on each day.
 * <p>
 * A row of hour labels is shown above the table.
 */
final class ThrottleMap extends JPanel
{
    //---------------------------------------------------------------------
    // Inner classes

    /**
     * Label to display hours...
     */
    private static class HourLabels extends JComponent
    {
        /**
         * Read once when the label is created, so a later change in lock state does not recolor
         * the hour labels.
         */
        protected final boolean locked = LockDown.isLocked( "option" );


        //-----------------------------------------------------------------
        // Interface - Overrides

        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            Graphics2D g2 = (Graphics2D)g;
            g2.setPaint( locked ? SystemColor.textInactiveText : SystemColor.textText );

            int totalWidth = getWidth();
            FontMetrics fm = g.getFontMetrics();
            // Room for one label is the width of the widest hour text, "24", plus 10 px of
            // spacing.
            int labelWidth = fm.stringWidth( "24" ) + 10;
            // The Math.max keeps the divisor at least 1, so the division cannot fail.
            int maxLabelCount = totalWidth / Math.max( 1, labelWidth );
            // Only 24, 12 or 6 labels are drawn, so the hour step below is always 1, 2 or 4. For
            // example, 480 px with a 24 px label gives room for 20, so 12 labels are drawn, one
            // every 2 hours.
            int labelCount = (
                maxLabelCount >= 24 ? 24 : (
                maxLabelCount >= 12 ? 12 : 6
                ));
            int hourStep = 24 / labelCount;
            // Each hour gets an equal share of the width. A label is drawn at the left edge of its
            // hour, on baseline 12, which matches the minimum height of 12 set in the constructor.
            double w = totalWidth / 24d;
            for( int i = 0 ; i < 24 ; i += hourStep )
            {
                int x = (int)(i * w);
                String hour = Integer.toString( i );

                g2.drawString( hour, x, 12 );
            }
        }
    }


    //---------------------------------------------------------------------
    // Inner class

    /**
     * Renders the throttle map.
     * @see ThrottleMap
     */
    private class TrottleMapCellRenderer extends JPanel implements TableCellRenderer
    {
        //-----------------------------------------------------------------
        // Interface - class TableCellRenderer

        @Override
        public Component getTableCellRendererComponent( JTable table, 
                                                        Object obj,
                                                        boolean isSelected, 
                                                        boolean hasFocus, 
                                                        int day, 
                                                        int slot )
        {
            // Column 0 takes the panel's background. Other cells pick a color by limit, wrapping
            // around the palette: with 8 colors, limit 9 uses LIMIT_COLORS[1].
            int val = Cast.toInt( obj );
            if( slot == 0 )
                setBackground( getParent().getBackground() );
            else
                this.setBackground( LIMIT_COLORS[val % LIMIT_COLORS.length] );

            return this;
        }
    }

    private static class DayCellRenderer extends JLabel implements TableCellRenderer
    {
        protected final boolean locked = LockDown.isLocked( "option" );


        //-----------------------------------------------------------------
        // Interface - class TableCellRenderer

        @Override
        public Component getTableCellRendererComponent( JTable table, 
                                                        Object obj,
                                                        boolean isSelected, 
                                                        boolean hasFocus, 
                                                        int row, 
                                                        int columns )
        {
            Color fg = locked ? SystemColor.textInactiveText : SystemColor.textText; 
            setForeground( fg );
            setBackground( table.getBackground() );
            // The trailing space keeps the right-aligned day name off the border.
            setText( obj + " " );
            setBackground( Color.WHITE );
            setOpaque( true );
            setHorizontalAlignment( SwingConstants.RIGHT );

            setBorder( BorderFactory.createLineBorder( fg, 1 ) );

            return this;
        }
    }

    private static class TheTable extends JTable
    {
        public TheTable( TableModel model )
        {
            super( model );
        }

        @Override
        public void createDefaultColumnsFromModel()
        {
            // This runs again whenever the columns are rebuilt from a model, because auto-creation
            // is on. That includes setModel, so the widths are reapplied each time.
            super.createDefaultColumnsFromModel();
            // Set column widths
            for( int i = 1 ; i < getColumnModel().getColumnCount() ; ++i )
            {
                // Slot columns may shrink to 2 px, so many slots still fit across a narrow panel.
                getColumnModel().getColumn( i ).setMinWidth( 2 );
                getColumnModel().getColumn( i ).setMaxWidth( 400 );
            }
            // The 80 px day column matches the 80 px left gap of the hour labels. This keeps hour
            // 0 over the first slot column.
            getColumnModel().getColumn( 0 ).setMinWidth( 80 );
        }
    }


    //---------------------------------------------------------------------
    // Public

    /**
     * Colors for the different limits.  You may change this array, (assuming
     * there is no thread contention,) but you should always keep at least 
     * one element here.
     * @see #setSelectedLimit
     */
    public static final Color[] LIMIT_COLORS = new Color[]
    {
        new Color(   0, 130,   0 ),
        new Color( 255, 130,   0 ),
        new Color(   0, 130, 132 ),
        new Color( 132, 120,   0 ),
        new Color( 255, 130, 255 ),
        new Color( 132,   0,   0 ),
        Color.CYAN,
        Color.MAGENTA,
    };


    //---------------------------------------------------------------------
    // Overrides - class JPanel

    /**
     * Enables or disables this panel together with its table.
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // The mouse handlers check the panel's own enabled state, not the table's.
        table.setEnabled( enabled );
    }


    //---------------------------------------------------------------------
    // Public 

    /**
     * Creates a throttle map with the specified model.
     * @param model
     * @param limitResolver to supply information about how to 'translate' the
     *          per-day, per time-slot setting for a given limit; cannot be
     *          null.
     * @throws IllegalArgumentException if the model or limitResolver is null.
     */
    public ThrottleMap( SlottedWeeklyScheduleModel model, LimitResolver limitResolver )
    {
        super();
        if( model == null )
        {
            throw new IllegalArgumentException( "Null model for throttle map" );
        }
        if( limitResolver == null )
        {
            throw new IllegalArgumentException( "Null limitResolver for throttle map" );
        }

        this.limitResolver = limitResolver;

        setLayout( new MigLayout( "ins 10 0 10 0, novisualpadding", "[Left]" ) );

        table = new TheTable( model );
        table.setBorder( BorderFactory.createEmptyBorder() );
        table.setAutoCreateColumnsFromModel( true );
        // Renderers are chosen by column class. The model must report Integer for slot columns and
        // String for the day column.
        table.setDefaultRenderer( Integer.class, new TrottleMapCellRenderer() );
        table.setDefaultRenderer( String.class, new DayCellRenderer() );
        table.getColumnModel().setColumnMargin( 1 );
        table.setRowHeight( 30 );
        table.setIntercellSpacing( new Dimension( 1, 3 ) );
        table.setShowHorizontalLines( false );
        table.setShowVerticalLines( false );
        // With the selection background set to the panel's, clicked cells show no selection
        // highlight, only their limit color.
        table.setSelectionBackground( getBackground() );
        table.setBackground( getBackground() );

        table.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                handleMouseSelect( e );
            }
        } );

        // Dragging paints as well as clicking, so a run of slots can be set in one stroke.
        table.addMouseMotionListener( new MouseMotionAdapter()
        {
            @Override
            public void mouseDragged( MouseEvent e )
            {
                handleMouseSelect( e );
            }

            @Override
            public void mouseMoved( MouseEvent e )
            {
                handleMouseMoved( e );
            }
        } );

        // Clears the tip when the pointer leaves the table.
        table.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseExited( MouseEvent e )
            {
                setTipText( "" );
            }
        } );
        setCursor( Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR ) );

        hourLabels = new HourLabels();
        hourLabels.setMinimumSize( new Dimension( 20, 12 ) );
        // The 80 px gap must stay equal to the minimum width of column 0, or the hour labels drift
        // off their columns.
        add( hourLabels, "span, gapleft 80px, growx, wrap" );
        add( table, "growx" );
    }

    /**
     * Sets the model for this table.
     */
    public void setModel( SlottedWeeklyScheduleModel model )
    {
        table.setModel( model );
    }

    /**
     * Returns the model for this table.
     */
    public SlottedWeeklyScheduleModel getModel()
    {
        return (SlottedWeeklyScheduleModel)table.getModel();
    }

    /**
     * Returns the model for this table.
     */
    public SlottedWeeklyScheduleModel getMapModel()
    {
        return (SlottedWeeklyScheduleModel)table.getModel();
    }

    /**
     * @return the selectedLimit
     */
    public final int getSelectedLimit()
    {
        return selectedLimit;
    }

    /**
     * The limit which is selected by the user.
     * @param selectedLevel the selectedLimit to set
     * @see #LIMIT_COLORS
     */
    public final void setSelectedLimit( int selectedLevel )
    {
        // No range check is done here. The value is cast to byte when stored, so 300 is stored as
        // 44.
        this.selectedLimit = selectedLevel;
    }


    //---------------------------------------------------------------------
    // Mouse handling

    /**
     * Changes the value of the selected cell to the selected limit.
     */
    private void handleMouseSelect( MouseEvent e )
    {
        // A disabled panel ignores clicks and drags, leaving the model unchanged.
        if( !isEnabled() )
            return;

        int row = table.rowAtPoint( e.getPoint() );
        int column = table.columnAtPoint( e.getPoint() );

        // rowAtPoint and columnAtPoint return -1 outside the table. Column 0 holds day names and
        // is never edited.
        if( row >= 0 && row < table.getRowCount()
            && column >= 1 && column < table.getColumnCount() )
        {
            // Stored as a Byte, because formatSlotMessage casts the cell value back to Byte.
            table.getModel().setValueAt( (byte)selectedLimit, row, column );
            table.invalidate();
        }
    }

    /**
     * Sets our tip text to the status of the cell the mouse is hovering
     * over.
     */
    private void handleMouseMoved( MouseEvent e )
    {
        if( !isEnabled() )
            return;

        int row = table.rowAtPoint( e.getPoint() );
        int column = table.columnAtPoint( e.getPoint() );

        if( row >= 0 && row < table.getRowCount()
            && column >= 1 && column < table.getColumnCount() )
        {
            setTipText( formatSlotMessage( row, column ) );
        }
        else
        {
            setTipText( "" );
        }
    }

    /**
     * Returns the tip text for this component.
     */
    public String getTipText()
    {
        return tipText;
    }

    /**
     * Sets the tip text.
     */
    private void setTipText( String tipText )
    {
        // tipText is never null here: it starts as "" and is only set from formatSlotMessage or
        // "". Equal values are skipped, so no event fires.
        if( this.tipText.equals( tipText ) )
            return;
        String oldValue = this.tipText;
        this.tipText = tipText;
        // Listeners watch the "tipText" property to show the hover text.
        firePropertyChange( "tipText", oldValue, tipText );
    }


    //---------------------------------------------------------------------
    // Private

    /**
     * Returns an HTML message containing information about the slot 
     * currently highlighted: the day and slot time range (hh:mm - hh:mm)
     * on the first line and the limit with its unit on the second.
     * @param day a row index, non-negative.
     * @param col a column index, at least 1; 
     *          column 0 is where the day labels are.
     */
    private String formatSlotMessage( int day, int col )
    {
        SlottedWeeklyScheduleModel m = (SlottedWeeklyScheduleModel)table.getModel();

        // Slot indexes are one less than column indexes, because column 0 holds the day: column 1
        // is slot 0.
        Pair<HourMinute, HourMinute> timeSpan = m.getSlotTimeSpan( col - 1 );
        byte val = (Byte)m.getValueAt( day, col );
        String timeText = Shortcuts.$S( "T_O_P_Time_Tip" )
            + ' ' + m.getValueAt( day, 0 ) + ' ' 
            + timeSpan.getLeft() + " - " 
            + timeSpan.getRight();
        int limitValue = limitResolver.getLimitValue( val );
        String limitText;
        // A resolved value of 0 is shown as "no limit" rather than as a number with a unit.
        if( limitValue == 0 )
        {
            limitText = Shortcuts.$S( "T_O_P_Limit_Tip" )
                    + ' ' + Shortcuts.$S( "T_O_P_No_Limit" );
        }
        else
        {
            limitText = Shortcuts.$S( "T_O_P_Limit_Tip" )
                    + ' ' + limitValue + ' ' + limitResolver.getLimitUnit();
        }

        // Wrapped in HTML so the time and limit show on two lines.
        return "<html>" + timeText + "<br>" + limitText + "</html>";
    }


    //---------------------------------------------------------------------
    // Member variables
    
    /**
     * The limit which is selected by the user.
     * @see #getSelectedLimit
     */
    private int selectedLimit = 2;
    
    private final JTable table;

    private final LimitResolver limitResolver;
    
    private final HourLabels hourLabels;

    private String tipText = "";
    
    
    //---------------------------------------------------------------------
    // Inner class 

    /**
     * Used to 'translate' the per-day, per time-slot setting for a given 
     * limit into a displayable bandwidth and time unit.
     */
    public interface LimitResolver 
    {
        /**
         * Returns the numeric value of the specified limit.
         */
        public int getLimitValue( int level );
        
        /**
         * Returns the time unit for the per-day, per time-slot setting 
         * for a given limit.
         */
        public String getLimitUnit();
    }
}
