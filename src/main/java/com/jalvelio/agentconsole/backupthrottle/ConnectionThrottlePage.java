/*
 * Options page for backup bandwidth throttling. It shows a set of numbered speed limits, each with
 * a colour swatch and a spinner, and a ThrottleMap whose schedule slots are painted with one of
 * those limits. Every control writes straight into the shared ThrottleModel, and getValues just
 * returns model.getSettings(). setValues loads the model from user settings, rebinds the map and
 * pushes values into components looked up by name through the GuiManager. So names given here must
 * match the names read back by getValue, setValue and getComponent.
 */
package com.jalvelio.agentconsole.backupthrottle;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.pages.AbstractOptionsPanel;
import com.jalvelio.agentframework.backupthrottle.ThrottleModel;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.type.Cast;
import com.google.common.eventbus.EventBus;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ConnectionThrottlePage extends AbstractOptionsPanel implements FormManagerI {
	/**
	 * Name of the swatch showing the limit currently used for painting, found again in
	 * setSelectedLimit.
	 */
	private static final String TEMP_SELECTED_LIMIT = "#temp.selected.limit";
	private static final String TEMP_LIMIT_PREFIX = "temp.limit.";
	private static final String TEMP_INTERVAL = "temp.interval";
	private final JComponentBuilder<JPanel> builder;
	private ThrottleModel model = new ThrottleModel();
	private final ThrottleMap throttleMap;
	/**
	 * Index of the limit painted on the map. setSelectedLimit keeps it in step with the map and
	 * the swatch colour.
	 */
	private int selectedLimit = 0;
	/**
	 * Spinners and the interval box, greyed out by disableControls when the model reports a
	 * profiled setting.
	 */
	private final ArrayList<JComponent> profiled = new ArrayList<JComponent>();


    public ConnectionThrottlePage(GuiManager manager, OptionPanelListener listener, Map<String, Object> userSettings) {
		super(manager, listener, userSettings);
		builder = new JComponentBuilder<JPanel>((AccessorFactory)manager,this);
		// The resolver lets the map label slots with the unit and current value. An index the
		// model rejects shows 0 instead of throwing.
		throttleMap = new ThrottleMap(model.getSchedule(), new ThrottleMap.LimitResolver() {
			@Override
			public String getLimitUnit() {
				return Shortcuts.$S("T_O_P_Kb_per_second_Short");
			}

			@Override
			public int getLimitValue(int limitIndex) {
				try {
				 return model.getSpeedLimit(limitIndex);
				} catch(IllegalArgumentException ex) {
					return 0;
				}
			}
		});
		// Must run after throttleMap exists, because buildThrottleMapPanel adds it to the layout.
		build();
	}
	
	
	private void build() {
		builder.setGridBagLayout();
		GridBagConstraintsBuilder sectionCon = new GridBagConstraintsBuilder().weight(1,0).west().fill(GridBagConstraints.BOTH).eoln();
		buildSpeedLimitsPanel(builder.addSectionPanel("T_O_P_Speed_Limits", sectionCon));
		buildThrottleMapPanel(builder.addSectionPanel("T_O_P_Throttle_Map", sectionCon));
		builder.add(new JPanel(), sectionCon.weightY(1).remainder());
		manager.refreshComponents(this);
        // Runs last because setSelectedLimit looks up the selector swatch by name, which only now
        // exists.
        setSelectedLimit(0);
	}
	
	private String getLimitName(int index) {
		// For example, index 2 gives "temp.limit.2", the name used for that limit's spinner.
		return TEMP_LIMIT_PREFIX+Integer.toString(index);
	}
	
	private void buildSpeedLimitsPanel(JComponentBuilder<JPanel> speedLimitsPanel) {
		speedLimitsPanel.setLayout(new MigLayout("", "[center]"));
		speedLimitsPanel.addLabel("T_O_P_Top_text", "split, pushx, growx, width 200:300, gapbottom 10, wrap").setEnabled(!locked);
		// Each limit i gets a label "Limit i+1", a clickable swatch in LIMIT_COLORS[i] and a
		// spinner from 0 to Integer.MAX_VALUE.
		for(int i=0; i<model.getSpeedLimitCount(); i++) {
			speedLimitsPanel.addStaticLabel(Shortcuts.$S("T_O_P_Limit")+" "+(i+1), "gapright 4px, split");
			speedLimitsPanel.add(new JPanel(), "w 20px, h 20px").setBackground(ThrottleMap.LIMIT_COLORS[i]).setCursor(Cursor.HAND_CURSOR).setToolTipText(Shortcuts.$S("T_O_P_Limit_tooltip")).addMouseListener(new LimitSelector(i));
			JSpinner spinner = speedLimitsPanel.add(new JSpinner(new SpinnerNumberModel(0,0,Integer.MAX_VALUE, 1)), "wmax 70px").setName(getLimitName(i)).getComponent();
                spinner.addChangeListener(new LimitChangeListener(i));
                profiled.add(spinner);
			// Two limits per row: even i leaves a 30px gap and odd i wraps, so limits 0 and 1
			// share a row.
			speedLimitsPanel.addLabel("T_O_P_Kb_per_second_Short", i%2==1 ? "wrap" : "gapright 30px");
		}	
	}
	
	private void buildThrottleMapPanel(JComponentBuilder<JPanel> throttlePanel) {
		
		throttlePanel.setLayout(new MigLayout("ins 0", "[]", "[][fill][fill]"));
		
		//Top panel with interval and selected limit widgets
		JComponentBuilder<JPanel> topPanel = throttlePanel.addPanelNoBorder("alignx center, wrap").setLayout(new MigLayout("ins 0"));
			//Cycle lable
			topPanel.addLabel("T_O_P_Cycle","aligny center").setEnabled(!locked);
			//Limit selector
			topPanel.add(new JPanel(), "w 20px, h 20px, aligny center").setName(TEMP_SELECTED_LIMIT).setBackground(Color.DARK_GRAY).setCursor(Cursor.HAND_CURSOR).setToolTipText(Shortcuts.$S("T_O_P_Cycle_tooltip")).addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
					// While the page is locked, clicks on the cycle swatch are ignored.
					if(locked) {
						return ;
					}
					// Cycles through the limits with wrap-around; for example, with four limits,
					// index 3 goes back to 0.
					setSelectedLimit((selectedLimit + 1) % model.getSpeedLimitCount());
                }
            });
			//Interval selector
			topPanel.addLabel("T_O_P_Interval", "gapleft 30px, aligny center");
			List<Integer> intervals = new ArrayList<Integer>();
			intervals.add(15);
			intervals.add(30);
			intervals.add(60);
			// Snaps the stored slot length to one of the offered choices so the combo box can
			// select it.
			int slotLength = findClosestSlotLengthMatch(intervals, model.getSchedule().getSlotLength());

			DefaultComboBoxModel<Integer> intervalModel = new DefaultComboBoxModel<Integer>(new Vector<Integer>(intervals));
			intervalModel.setSelectedItem(slotLength);
			JComboBox<Integer> intervalComboBox = new JComboBox<Integer>(intervalModel);
			intervalComboBox.setEditable(false);
			topPanel.add(intervalComboBox, "aligny center").setName(TEMP_INTERVAL);
			intervalComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// The new value is read by component name through the manager, not from the
					// event.
					Object value = manager.getValue(TEMP_INTERVAL);
					model.getSchedule().setSlotLength(Cast.toInt(value));
				}
			});
			profiled.add(intervalComboBox);
			topPanel.addLabel("minutes", "aligny center, wrap");

        //Throttle map
        throttlePanel.add(throttleMap, "growx, width 400:400, pushx, wrap").setName(UserSetting.BACKUP_THROTTLE_SCHEDULE);
		
		//Toolbar
		JComponentBuilder<JPanel> bottomPanel = throttlePanel.addPanelNoBorder("growx").setLayout(new MigLayout("ins 0", "80px[]push[][]"));
			// Placeholder text restored whenever the map clears its tip.
			final String emptyText = "<html><body>Time:<br>Limit:</body></html>";
			final JLabel tipLabel = new JLabel(emptyText);
			tipLabel.setVisible(false);
			bottomPanel.add(tipLabel, "");
			throttleMap.addPropertyChangeListener("tipText", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String txt = (String)evt.getNewValue();
					// An empty tipText hides the label; any other text is shown as it is.
					if(txt.equals("")) {
						tipLabel.setVisible(false);
						tipLabel.setText(emptyText);
					}
					else {
						tipLabel.setVisible(true);
						tipLabel.setText(txt);
					}
				}
			});
			JButton clearButton = bottomPanel.addButton("T_O_P_Clear","").getComponent();
			clearButton.addActionListener(new ConfirmAction(this, Shortcuts.$S("T_O_P_Clear_Confirm"), Shortcuts.$S("T_O_P_Clear_Confirm_Title")) {
				@Override
				public void execute() {
					model.getSchedule().clearEntries();
				}
			});

			JButton defaultButton = bottomPanel.addButton("T_O_P_Default","").getComponent();
			defaultButton.addActionListener(new ConfirmAction(this, Shortcuts.$S("T_O_P_Default_Confirm"), Shortcuts.$S("T_O_P_Default_Confirm_Title")) {
				@Override
				public void execute() {
					// Keeps the current slot length and loads a fixed encoded default schedule.
					int slotLen = model.getSchedule().getSlotLength();
                    model.getSchedule().setFromBase64(slotLen, "AC4AAAAGFAI4ABQCBhQCOAAUAgYUAjgAFAIGFAI4ABQCBhQCOAAUAgJgAQJgAQ==");

				}
			});
	}


	/**
	 * If the value is above the largest choice, the largest is used; otherwise the smallest choice
	 * at least as large. With 15/30/60: 10 gives 15, 20 gives 30, 45 gives 60 and 90 gives 60.
	 */
	private int findClosestSlotLengthMatch(List<Integer> intervals, int slotLength) {

        if (slotLength > intervals.get(intervals.size()-1)) {
            slotLength = intervals.get(intervals.size() - 1);
        }
        else {
            for (Integer interval: intervals) {
                if (slotLength <= interval) {
                    slotLength = interval;
                    break;
                }
            }
        }
        return slotLength;
    }


	
	/**
	 * newLimit must be a valid index into LIMIT_COLORS. The field, the map and the swatch are all
	 * updated together.
	 */
	private void setSelectedLimit(int newLimit) {
		selectedLimit = newLimit;
		throttleMap.setSelectedLimit(newLimit);
		JComponent cmp=manager.getComponent(TEMP_SELECTED_LIMIT);
		cmp.setBackground(ThrottleMap.LIMIT_COLORS[selectedLimit]);
		cmp.repaint();
		builder.repaint();
	}
	
	@Override
	public Map<String, Object> getValues() {
		// Needs no reading of components, since every listener has already written its change into
		// the model.
		return model.getSettings();
	}

    @Override
    public void cleanOldSettings(Map<String, Object> values) {
    }

    private void disableControls() {
		for (JComponent component:profiled) {
			component.setEnabled(false);
			component.setToolTipText(Shortcuts.$S("PROFILING_Tooltip"));
		}
	}
	
	@Override
	public void setValues(Map<String, Object> values) {
		// The cast requires callers to pass a UserSettings instance.
		UserSettings userSettings = (UserSettings) values;
		// When the transfer limit is profiled and switched on, the model takes that single limit
		// instead of loading from the settings.
		if (UserSetting.CONNECTION_TX_LIMIT.isProfiled(userSettings) && UserSetting.CONNECTION_TX_LIMIT_ON.getBoolean(userSettings)) {
			model.setProfiledLimit(UserSetting.CONNECTION_TX_LIMIT.getInt(userSettings));
		} else {
			model.update(userSettings);
		}
		// Points the map at the schedule the model holds after loading.
		throttleMap.setModel(model.getSchedule());
		for(int i=0; i<model.getSpeedLimitCount(); i++) {
			manager.setValue(getLimitName(i), model.getSpeedLimit(i));
		}
		// Unlike build, this value is not snapped to the 15/30/60 choices.
		manager.setValue(TEMP_INTERVAL, UserSetting.BACKUP_THROTTLE_SLOTLENGTH.getValue(values, Integer.class));
		if (model.isProfiled()) {
			disableControls();
		}
    }

	@Override
	public void enableControls() {
		disableProfiledSettings();
        // The interval box is disabled on its own when the slot length setting is profiled.
        if (Shortcuts.$isProfiled(UserSetting.BACKUP_THROTTLE_SLOTLENGTH)) {
			disableProfiledComponent(TEMP_INTERVAL);
		}
	}

	/**
	 * Mouse listener on a limit swatch; a click makes that limit the one painted on the map.
	 */
	private class LimitSelector extends MouseAdapter {
		private final int index;

        public LimitSelector(int index) {
            this.index = index;
        }

		@Override
		public void mouseClicked(MouseEvent e) {
			setSelectedLimit(index);
		};
	}
	
	private class LimitChangeListener implements ChangeListener {
		private final int index;

        public LimitChangeListener(int index) {
            this.index = index;
        }

		@Override
		public void stateChanged(ChangeEvent e) {
			// Reads the spinner's value through the manager by the same name it was registered
			// under.
			model.setSpeedLimit(index, Cast.toInt(manager.getValue(getLimitName(index))));
		}
	}

	/**
	 * Factory that creates this page under the given title key and html page name; the settings
	 * passed in become the page's user settings.
	 */
	public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory("A_O_D_Backup_throttle",
            "throttlepage.html") {
        @Override
        public JComponent createPanel(GuiManager manager, OptionPanelListener listener, UserSettings settings, EventBus eventBus) {
			return new ConnectionThrottlePage(manager, listener, settings);
		}
    };


}
