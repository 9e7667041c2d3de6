/*
 * Shows one labelled, required text field for each entry in the model's value map, and writes the
 * typed text back into that map when the wizard asks for data. The fields map links each key to
 * its text field and is filled once during construction, so getData depends on the model's keys
 * staying as they were then. The Next button is enabled from the text fields' validation, both on
 * every text change and on entering the page.
 */
package com.jalvelio.agentconsole.wizard.account.page;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentconsole.wizard.account.model.AdditionalInfoModel;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.invoke.constructs.Operation;

import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AdditionalInfoPage extends WizardPage {

    private HashMap<String, JTextField> fields = new HashMap<String, JTextField>();
    private AdditionalInfoModel model;

    public AdditionalInfoPage(AdditionalInfoModel model) {
        super($S("W_S_Additional_Info_Step"), $S("W_S_Additional_Info_Step_Desc"));
        this.model = model;
        initControls();
        addControlLogic();
    }

    @Override
    public AdditionalInfoModel getData() {
        Map<String, String> values = model.getValues();
        for (Map.Entry<String, String> e : values.entrySet()) {
            // A key added to the model after construction has no field here, so fields.get returns
            // null and the getText call throws.
            e.setValue(fields.get(e.getKey()).getText());
        }
        return model;
    }

    private void addControlLogic() {
        SwingQuery q = new SwingQuery(this);
        q.find("JTextField").monitorTextChanges(new Operation<Boolean>() {
            @Override
            public void perform(Boolean isOk) {
                getController().setNextEnabled(isOk);
            }
        });
    }

    private void initControls() {
        setLayout(new MigLayout("fillx, ins 0", "[][]"));

        JLabel label = new JLabel($S("W_S_Additional_Info_Step"));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
        add(label, "gaptop 20, gapbottom 20, spanx, wrap");

        Map<String, String> values = model.getValues();
        for (Map.Entry<String, String> e : values.entrySet()) {
            String key = e.getKey();
            label = new JLabel(key + ":");
            add(label, "gapleft 10");
            JTextField field = new JTextField(e.getValue());
            // The required tag marks the field for the text validation that drives the Next
            // button.
            field.putClientProperty("tags", "required");
            fields.put(key, field);
            add(field, "growx, wrap");
        }
    }

    public void onEnter(List<WizardPage> path) {
        // Rechecked on entry because the monitor reacts only to changes, and the fields may
        // already hold prefilled text.
        getController().setNextEnabled(new SwingQuery(this).find("JTextField").validateText());
    }
}
