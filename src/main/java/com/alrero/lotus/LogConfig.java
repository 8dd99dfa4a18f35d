package com.alrero.lotus;

import java.util.ArrayList;

/**
 * Which log lines are written: by level and by category. A level or category that is not listed
 * follows the default switch.
 */
public class LogConfig
{
    private boolean defaultEnabled;
    private ArrayList levels;
    private ArrayList categories;

    public LogConfig(boolean defaultEnabled, ArrayList levels, ArrayList categories)
    {
        this.defaultEnabled = defaultEnabled;
        this.levels = levels;
        this.categories = categories;
    }

    public boolean isEnabled(String level, String category)
    {
        return(isEnabled(levels, level) && isEnabled(categories, category));
    }

    private boolean isEnabled(ArrayList options, String name)
    {
        for(int i = 0; i < options.size(); i++)
        {
            LogOption option = (LogOption)options.get(i);
            if(option.getName().equals(name))
            {
                return(option.isEnabled());
            }
        }
        return(defaultEnabled);
    }
}
