package com.jalvelio.agentconsole.options.controls;

import java.beans.PropertyChangeListener;

/**
 * Each <code>OptionControl</code> is able to handle its own value. All top level
 * operations that need to be launched on them are done through this interface
 */
public interface OptionControl
{
    /**
     * Sets the value of this control.
     *
     * @param newValue the new value to give to this control.
     */
    public void setValue(final String newValue);

    /**
     * Gets the value contained in this control.
     * @return the value contained in this control.
     */
    public String getValue();

    /**
     * Test if the control is enabled
     * @return true if enabled
     */
    public boolean isEnabled();

    /**
     * Sets state of this control.
     * @param enable state this control is turned to
     */

    public void setEnabled(final boolean enable);

    /**
     * Gets the tip text of this option control
     * @return the tip text of this option control
     */
    public String getToolTipText();

    /**
     * Sets the tip text of this option control
     * @param toolTipText the tip text of this option control
     */
    public void setToolTipText(final String toolTipText);

    /**
     * Contract with underlying control for chaining options value changes
     * @param listener PropertyChangeListener
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener);

    /**
     * Contract with underlying control for chaining options value changes
     * @param listener PropertyChangeListener
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener);
}
