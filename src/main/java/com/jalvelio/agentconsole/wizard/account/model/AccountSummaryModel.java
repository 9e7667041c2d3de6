/*
 * Collects the wizard's summary as titled sections of name/value lines, plus the limit text and
 * registered and completed flags. addSection starts a new line list and registers a section that
 * reads from it; addNameValuePair appends to the list of the section added last. Lines must
 * therefore follow their section, and calling addNameValuePair before any addSection throws
 * NullPointerException.
 */
package com.jalvelio.agentconsole.wizard.account.model;

import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.ArrayList;
import java.util.List;

public class AccountSummaryModel
{
    private final List<Section> sections = new ArrayList<Section>();
    /**
     * The line list of the newest section; that section holds the same list object.
     */
    private List<NameValuePair<String,String>> currentSectionLines;
    private String limit;
    private boolean registered;
    private boolean completed = false;

    public IterableI<Section> getSections()
    {
        return Itq.from(sections);
    }

    public void addSection(final String name)
    {
        currentSectionLines = new ArrayList<NameValuePair<String,String>>();
        addSection(name, currentSectionLines);
    }

    public void addNameValuePair(NameValuePair<String,String> pair)
    {
        currentSectionLines.add(pair);
    }

    private void addSection(final String name,
                            final List<NameValuePair<String,String>> lines)
    {
        sections.add(new Section() {
            public String getTitle() {
                return name;
            }

            // Wraps the captured list on each call, so lines added after the section was created
            // are included.
            public IterableI<NameValuePair<String,String>> getLines() {
                return Itq.from(lines);
            }
        });
    }

    public String getLimit()
    {
        return limit;
    }

    public void setLimit(String limit)
    {
        this.limit = limit;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }

    public void setCompleted(boolean value)
    {
        completed = value;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public interface Section
    {
        String getTitle();
        IterableI<NameValuePair<String, String>> getLines();
    }
}
