/*
 * Shows a panel where the user switches an advanced weekly schedule on or off and edits a list of
 * day-and-time entries held in backupDatesModel. The constructor builds three enabling rules,
 * gated by a lockdown check done once, before build() attaches them to the radio buttons, lists
 * and buttons. Entries are loaded either from a settings map (setValues) or from a Schedule
 * (setSchedule). They are written back either as "scheduler.<Day>" keys of comma-joined times
 * (getValues) or into the schedule's AdvancedScheduleInfo (updateSchedule). The Add and Delete
 * buttons change the model directly and then re-apply the rules so the enabled state follows the
 * new selection.
 */
package com.jalvelio.agentconsole.options.controls;

import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.schedule.AdvancedScheduleInfo;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.HourMinuteEditor;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.Rule;
import com.jalvelio.util.gui.guimanager.RuleFactory;
import com.jalvelio.util.type.Cast;
import com.jalvelio.util.type.HourMinute;
import com.jalvelio.util.type.Time;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class AdvancedSchedulePanel extends JPanel implements FormManagerI
{
    private static final Logger log = Logger.getLogger(AdvancedSchedulePanel.class);

    private static final String RADIO_NONE = "temp.radio.none";
    private static final String RADIO_ADV_SCHED = "temp.radio.advanced.schedule";

    private static final String LIST_DAYS_OF_WEEK = "temp.list.days.of.week";
    private static final String LIST_BACKUP_DATES = "temp.list.backup.dates";

    private static final String BUTTON_LIST_ADD = "#temp.button.add";
    private static final String BUTTON_LIST_DELETE = "#temp.button.delete";

    private static final String SPINNER_TIME = "temp.spinner.time";

    /**
     * Holds the registered components by name, so every read or write of a control goes through
     * manager.getValue/setValue with one of the name constants above.
     */
    private final GuiManager manager;
    private final RuleFactory<Component> rules;

    private final Rule ruleAdd;
    private final Rule ruleDelete;
    private final Rule ruleSchedule;

    /**
     * Single source of the schedule entries: the backup list displays it, and fillModel,
     * sortBackupDates, getValues, updateSchedule and the button handlers all read or rewrite it.
     */
    private final DefaultListModel backupDatesModel = new DefaultListModel();

    public AdvancedSchedulePanel()
    {
        super();

        manager = new GuiManager(this, true);
        rules = new RuleFactory<Component>(manager, manager);

        // Read once here; the result gates all three rules and the lists' enabled state, so a
        // later lock change is not picked up by this panel.
        final boolean unlocked = !LockDown.isLocked("advsched");

        // Add and the time editor are enabled only when unlocked, the advanced radio is selected
        // and the days list's value is not null, so addToSchedule can expect a selection.
        ruleAdd = rules.setEnabled(rules.constant(unlocked).and().selected(RADIO_ADV_SCHED)
                .and().isNotNull(LIST_DAYS_OF_WEEK),
                new String[] { BUTTON_LIST_ADD, SPINNER_TIME });

        // Delete follows the same pattern, keyed on the backup list's value, which lets
        // removeFromSchedule read a selection.
        ruleDelete = rules
                .setEnabled(rules.constant(unlocked).and().selected(RADIO_ADV_SCHED).and()
                        .isNotNull(LIST_BACKUP_DATES),
                        new String[] { BUTTON_LIST_DELETE });

        // Both lists are enabled only while unlocked with the advanced radio selected.
        ruleSchedule = rules.setEnabled(rules.constant(unlocked).and().selected(RADIO_ADV_SCHED),
                new String[] { LIST_DAYS_OF_WEEK, LIST_BACKUP_DATES });

        // Must run after the rules are built, because build() and its helpers attach them to
        // components with addRule.
        build(unlocked);
    }

    private void build(final boolean unlocked)
    {
        final JComponentBuilder<JPanel> builder = new JComponentBuilder<JPanel>(manager, this);
        final ButtonGroup bg = new ButtonGroup();

        builder.setGridBagLayout();

        GridBagConstraintsBuilder con = new GridBagConstraintsBuilder().weight(1, 0).west()
                .fill(GridBagConstraints.BOTH).eoln();

        // Each radio carries all three rules, so switching between them re-evaluates every
        // dependent control.
        builder.addRadioButton("B_S_P_Advanced_ScheduleNo_Disable", con).setName(RADIO_NONE)
                .setButtonGroup(bg).addRule(ruleSchedule).addRule(ruleAdd).addRule(ruleDelete);

        builder.addRadioButton("B_S_P_Advanced_ScheduleNo_Enable", con)
                .setName(RADIO_ADV_SCHED).setButtonGroup(bg).addRule(ruleSchedule).addRule(ruleAdd)
                .addRule(ruleDelete);

        // The settings sub-panel sits under the radios with a left inset of 20, which indents it
        // beneath them.
        buildSettingsPanel(builder.add(new JPanel(), con.west().weightY(1).insets(5, 20, 5, 5)
                .remainder()), unlocked);

        // Refreshing and then applying each rule once gives the controls a correct starting state
        // before any user event fires.
        manager.refreshComponents();

        ruleAdd.apply();
        ruleDelete.apply();
        ruleSchedule.apply();
    }


    /**
     * Ordered Monday to Sunday for display only; each entry keeps the matching Calendar constant,
     * which is what gets stored.
     */
    private DayElement[] getDaysOfWeek()
    {
        final DayElement[] result = new DayElement[7];

        result[0] = new DayElement(Calendar.MONDAY);
        result[1] = new DayElement(Calendar.TUESDAY);
        result[2] = new DayElement(Calendar.WEDNESDAY);
        result[3] = new DayElement(Calendar.THURSDAY);
        result[4] = new DayElement(Calendar.FRIDAY);
        result[5] = new DayElement(Calendar.SATURDAY);
        result[6] = new DayElement(Calendar.SUNDAY);

        return result;
    }

    private void buildSettingsPanel(final JComponentBuilder<JPanel> settingsPanel,
            final boolean unlocked)
    {
        GridBagConstraintsBuilder con = new GridBagConstraintsBuilder().weight(1, 1).center()
                .fill(GridBagConstraints.BOTH);

        JList dowList = new JList(getDaysOfWeek());
        // The days list's height plus 10 is reused for the backup list, so both lists match even
        // though the backup model starts empty and would otherwise report a small preferred
        // height.
        final int height = dowList.getPreferredSize().height + 10;
        final Dimension size = dowList.getPreferredSize();
        size.height = height;
        dowList.setSize(size);
        dowList.setPreferredSize(size);

        JList backupList = new JList(backupDatesModel);
        final Dimension size2 = backupList.getPreferredSize();
        size2.height = height;
        backupList.setSize(size2);
        backupList.setPreferredSize(size2);

        settingsPanel.addPanel("Adv_Week_Day", con.weightX(1.5).northwest())
                .addInScrollPane(dowList, con, new Dimension(100, 120))
                .setName(LIST_DAYS_OF_WEEK).setEmptyBorder(0, 5, 0, 5).setEnabled(unlocked)
                .addRule(ruleAdd);

        buildListButtonPanel(settingsPanel.add(new JPanel(), con.north()));

        settingsPanel.addPanel("Adv_Backup_Time", con.weightX(2).northeast().eoln())
                .addInScrollPane(backupList, con, new Dimension(130, 120))
                .setName(LIST_BACKUP_DATES).setEmptyBorder(0, 5, 0, 5).setEnabled(unlocked)
                .addRule(ruleDelete).getComponent().setPrototypeCellValue("1Wednesday@@12H00 ");

        buildSpinnerPanel(settingsPanel.add(new JPanel(), con.weight(1, 0).west().remainder()));
    }

    private void buildListButtonPanel(final JComponentBuilder<JPanel> buttonPanel)
    {
        buttonPanel.setGridBagLayout();

        GridBagConstraintsBuilder con = new GridBagConstraintsBuilder().size(1, 1).weight(0, 1)
                .fill(GridBagConstraints.HORIZONTAL).insets(2, 15, 2, 15).eoln();

        // Both buttons start disabled; only ruleAdd and ruleDelete enable them.
        buttonPanel.addButton("Add", con).setName(BUTTON_LIST_ADD)
                .setToolTipText("S_P_Add_Backup_Time").setMnemonic(KeyEvent.VK_A)
                .setEnabled(false).getComponent()
                .addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent event)
                    {
                        addToSchedule();
                    }
                });

        buttonPanel.addButton("Delete", con).setName(BUTTON_LIST_DELETE)
                .setToolTipText("S_P_Delete_Backup_Time").setMnemonic(KeyEvent.VK_D)
                .setEnabled(false).getComponent()
                .addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent event)
                    {
                        removeFromSchedule();
                    }
                });
    }

    private void buildSpinnerPanel(final JComponentBuilder<JPanel> spinnerPanel)
    {
        spinnerPanel.setFlowLayoutLeft(5, 0);

        spinnerPanel.addLabel("Adv_Lab_Backup_Time", null);
        // The editor starts at midday, the same default BackupDateElement uses for a null time.
        spinnerPanel.<HourMinuteEditor>add(new HourMinuteEditor()).setName(SPINNER_TIME).setValue(
                "12h00");
    }

    /** Adds the comma separated times stored in the settings for the given day to the model. */
    private void addDayElements(final Map<String, Object> settings, final int dayOfWeek)
    {
        // A throwaway element is built only to obtain the "scheduler.<Day>" key for this day; its
        // time is not used.
        String key = new BackupDateElement(dayOfWeek, null).getUserSettingsKey();
        final String val = Cast.cast(settings.get(key), String.class);
        // A missing or blank value adds nothing for the day.
        if ((val == null) || (val.trim().length() == 0))
        {
            return;
        }

        // Each comma-separated token becomes one entry, so a value holding two times yields two
        // entries for the day. Repeated times are added again without a duplicate check.
        StringTokenizer stoken = new StringTokenizer(val, ",");
        while (stoken.hasMoreTokens())
        {
            final HourMinute time = HourMinute.valueOf(stoken.nextToken());
            backupDatesModel.addElement(new BackupDateElement(dayOfWeek, time));
        }
    }

    /**
     * Returns true as soon as any selected day already has an entry at the given time. Matching
     * uses BackupDateElement.equals, so only day and time count.
     */
    private boolean checkSchedule(final HourMinute time, final Object[] schedule)
    {
        for (Object obj : schedule)
        {
            try
            {
                DayElement element = Cast.cast(obj, DayElement.class);
                if (backupDatesModel.contains(new BackupDateElement(element.getDayOfWeek(), time)))
                {
                    return true;
                }
            }
            catch (ClassCastException e)
            {
                // An element that is not a DayElement is logged and skipped rather than stopping
                // the check.
                log.error("checkSchedule() was given an unexpected argument", e);
            }
        }

        return false;
    }

    private void fillModel(final Map<String, Object> settings)
    {
        // Clearing first keeps repeated loads from piling up entries.
        backupDatesModel.clear();

        // Add each day's stored times to the model.
        addDayElements(settings, Calendar.SUNDAY);
        addDayElements(settings, Calendar.MONDAY);
        addDayElements(settings, Calendar.TUESDAY);
        addDayElements(settings, Calendar.WEDNESDAY);
        addDayElements(settings, Calendar.THURSDAY);
        addDayElements(settings, Calendar.FRIDAY);
        addDayElements(settings, Calendar.SATURDAY);

        // The days are loaded Sunday to Saturday, but times within a day keep their stored order,
        // so a sort is still needed.
        sortBackupDates();
    }

    private void fillModel(AdvancedScheduleInfo info)
    {
        // Cleared before the null check, so a null info leaves the list empty.
        backupDatesModel.clear();

        if (info == null)
        {
            return;
        }

        // Walks Calendar.SUNDAY through SATURDAY, relying on those constants being consecutive. No
        // sort follows, so the order is whatever info returns.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; ++day)
        {
            HourMinute[] schedule = info.getSchedule(day);
            if (schedule == null)
            {
                continue;
            }

            for (HourMinute time : schedule)
            {
                backupDatesModel.addElement(new BackupDateElement(day, time));
            }
        }
    }

    /**
     * Copies the entries out, sorts them with BackupDateElement.compareTo, and rebuilds the model.
     * For example, Monday 09:00 and Sunday 18:00 end up Sunday first, because SUNDAY is the lowest
     * Calendar constant.
     */
    private void sortBackupDates()
    {
        Vector<BackupDateElement> listvector = new Vector<BackupDateElement>();
        for (int j = 0; j < backupDatesModel.size(); j++)
        {
            listvector.addElement((BackupDateElement)backupDatesModel.elementAt(j));
        }
        Collections.sort(listvector);
        backupDatesModel.clear();
        for (int j = 0; j < listvector.size(); j++)
        {
            backupDatesModel.addElement(listvector.elementAt(j));
        }
    }

    public Map<String, Object> getValues()
    {
        Map<String, Object> result = new HashMap<String, Object>(20);

        // The advanced flag is saved as true only when the radio is selected and at least one
        // entry exists. An empty list is therefore stored as disabled, with no day keys written.
        final boolean advanced = Cast.toBoolean(manager.getValue(RADIO_ADV_SCHED)) &&
                !backupDatesModel.isEmpty();

        UserSetting.SCHEDULER_ADVANCEDSCHEDULE.setValue(result, advanced);
        if (advanced)
        {
            for (int i = 0; i < backupDatesModel.getSize(); i++)
            {
                BackupDateElement dateElement = (BackupDateElement)backupDatesModel
                        .elementAt(i);
                if (dateElement == null)
                {
                    continue;
                }

                // Each entry appends its time to its own day's key, so two Monday entries become
                // one Monday value holding both times, comma-joined in model order.
                dateElement.appendTime(result);
            }
        }

        return result;
    }

    public void cleanOldSettings(final Map<String, Object> values)
    {

    }

    public void setValues(final Map<String, Object> values)
    {
        // The two radios are always set as a pair. When advanced is false the list is not refilled
        // and keeps whatever it held before.
        final boolean advanced = UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getBoolean(values);
        manager.setValue(RADIO_NONE, !advanced);
        manager.setValue(RADIO_ADV_SCHED, advanced);

        if (advanced)
        {
            fillModel(values);
        }
    }

    public void enableControls()
    {

    }

    /**
     * Save the control change to a Schedule object
     * @param schedule the Schedule to update
     */
    public void updateSchedule(Schedule schedule)
    {
        if (schedule == null)
        {
            // A null schedule is rejected here rather than failing further down.
            throw new IllegalArgumentException("Schedule must be specified");
        }

        final AdvancedScheduleInfo info = schedule.getAdvancedSchedule();
        // Uses the same rule as getValues: selected and non-empty.
        info.setEnabled(Cast.toBoolean(manager.getValue(RADIO_ADV_SCHED)) &&
                !backupDatesModel.isEmpty());
        
        // Cleared before re-adding, so entries deleted in the panel also disappear from the info.
        info.clear();
        for (int j = 0; j < backupDatesModel.getSize(); j++)
        {
            BackupDateElement dateElement = (BackupDateElement)backupDatesModel.elementAt(j);
            if ((dateElement == null) || (dateElement.time == null))
            {
                continue;
            }

            info.add(dateElement.dayOfWeek, dateElement.time);
        }

        // The updated info is handed back to the schedule after being filled.
        schedule.setAdvancedSchedule(info);
    }

    /**
     * Initialise the controls based on a Schedule object
     */
    public void setSchedule(Schedule schedule)
    {
        // Cleared before the null check, so a null schedule empties the list but leaves the radios
        // as they were.
        backupDatesModel.clear();

        if (schedule == null)
        {
            return;
        }

        final AdvancedScheduleInfo info = schedule.getAdvancedSchedule();
        final boolean advanced = info.isEnabled();

        manager.setValue(RADIO_NONE, !advanced);
        manager.setValue(RADIO_ADV_SCHED, advanced);

        // The list is filled even when the schedule is disabled, so its entries still show while
        // the "none" radio is selected.
        fillModel(info);
    }

    private void addToSchedule()
    {
        // The list's value is read as the selected DayElement objects; ruleAdd keeps the button
        // disabled while this would be null.
        Object[] values = Cast.cast(manager.getValue(LIST_DAYS_OF_WEEK), Object[].class);

        HourMinute time = manager.getValue(SPINNER_TIME, HourMinute.class);

        // All or nothing: if any selected day already has the time, nothing is added and an error
        // is shown. For example, with Monday and Tuesday selected and Tuesday 12h00 already
        // present, neither day gets 12h00.
        if (!checkSchedule(time, values))
        {
            for (int i = 0; i < values.length; i++)
            {
                final int dow = ((DayElement)values[i]).getDayOfWeek();
                backupDatesModel.addElement(new BackupDateElement(dow, time));
            }

            // Sorting keeps the list in day-then-time order, and re-applying the rules updates the
            // buttons for the changed model.
            sortBackupDates();

            ruleAdd.apply();
            ruleDelete.apply();
        }
        else
        {
            JOptionPane.showMessageDialog(this, Shortcuts.$S("Adv_Time_Already_Exists"),
                    Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void removeFromSchedule()
    {
        // Each selected entry is removed by equals, that is, by matching day and time.
        Object[] values = Cast.cast(manager.getValue(LIST_BACKUP_DATES), Object[].class);
        for (int k = 0; k < values.length; k++)
        {
            backupDatesModel.removeElement(values[k]);
        }

        // Re-applied because removing entries changes the selection that ruleDelete tests.
        ruleAdd.apply();
        ruleDelete.apply();
    }

    /**
     * This is the list element class for a day within a week. Its only there to allow display of
     * date name, while actual value corresponds to Calendar.xxxDAY_OF_WEEK
     */
    private static class DayElement
    {
        /**
         * Holds a Calendar day constant; toString gives its localized name for the list.
         */
        private int dayOfWeek;

        DayElement(final int dayOfWeek)
        {
            this.dayOfWeek = dayOfWeek;
        }

        public String toString()
        {
            return Time.getLocaleDayStr(dayOfWeek);
        }

        private int getDayOfWeek()
        {
            return dayOfWeek;
        }
    }

    /**
     * This is a small class that handles representation of day+time within a week. Note that it
     * implements natural ordering that is coherent with equality.
     */
    private static class BackupDateElement implements Comparable<BackupDateElement>
    {
        private final int dayOfWeek; // Calendar.XXXDAY_OF_WEEK
        private final HourMinute time;

        /**
         * Built once from the localized day name and time, and returned by toString for display.
         */
        private final String weekDayStr;

        BackupDateElement(final int dayOfWeek, HourMinute time)
        {
            // A null time becomes 12:00, so time is never null, which equals, compareTo and
            // hashCode rely on.
            this.time = (time != null) ? time : new HourMinute(12, 0);
            this.dayOfWeek = dayOfWeek;
            weekDayStr = Time.getLocaleDayStr(dayOfWeek) + "@" + this.time;
        }

        /**
         * Orders first by Calendar day constant (Sunday lowest, Saturday highest), then by
         * HourMinute's own ordering. It returns 0 only for the same day with an equal-comparing
         * time.
         */
        public int compareTo(final BackupDateElement obj)
        {
            if (obj.getDayOfWeek() < dayOfWeek)
            {
                return 1;
            }
            else
            {
                if (obj.getDayOfWeek() > dayOfWeek)
                {
                    return -1;
                }
                else
                {
                    return time.compareTo(obj.time);
                }
            }
        }

        /**
         * Hashes on the day only. This stays consistent with equals, since equal elements share a
         * day, but all entries for one day share a hash.
         */
        public int hashCode()
        {
            return dayOfWeek;
        }

        public boolean equals(final Object ref)
        {
            if (!(ref instanceof BackupDateElement))
            {
                return false;
            }

            BackupDateElement bde = (BackupDateElement)ref;

            return (bde.dayOfWeek == dayOfWeek) && bde.getTime().equals(getTime());
        }

        public int getDayOfWeek()
        {
            return dayOfWeek;
        }

        public HourMinute getTime()
        {
            return time;
        }

        /**
         * Returns fixed English names, unlike the localized display string, so stored setting keys
         * do not change with the locale. A value outside the Calendar range yields "Day" plus the
         * number.
         */
        public String getDayKey()
        {
            switch (dayOfWeek)
            {
                case Calendar.SUNDAY:
                    return "Sunday";
                case Calendar.MONDAY:
                    return "Monday";
                case Calendar.TUESDAY:
                    return "Tuesday";
                case Calendar.WEDNESDAY:
                    return "Wednesday";
                case Calendar.THURSDAY:
                    return "Thursday";
                case Calendar.FRIDAY:
                    return "Friday";
                case Calendar.SATURDAY:
                    return "Saturday";
                default:
                    return "Day" + dayOfWeek;
            }
        }

        /**
         * Produces the key read by addDayElements and written by appendTime, for example
         * "scheduler.Monday".
         */
        public String getUserSettingsKey()
        {
            return "scheduler." + getDayKey();
        }

        public void appendTime(final Map<String, Object> values)
        {
            HourMinute time = getTime();
            if (time == null)
            {
                return;
            }

            // An existing non-blank value A becomes "A,<time>". An absent or blank one becomes
            // just the time, so the first time for a day gets no leading comma.
            String current = Cast.toString(values.get(getUserSettingsKey()));
            current = (current != null) ? current.trim() : "";
            if (current.length() > 0)
            {
                values.put(getUserSettingsKey(), current + "," + time);
            }
            else
            {
                values.put(getUserSettingsKey(), time.toString());
            }
        }

        public String toString()
        {
            return weekDayStr;
        }
    }
}
