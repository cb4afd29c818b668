/*
 * Builds a text from a pattern and named values. from wraps the pattern, and put collects values,
 * where a later put of the same key replaces the earlier one. format scans the pattern once,
 * copying plain characters and swapping each {key} for its value.
 */
package com.melritia.remoteextension.tools;

import java.util.HashMap;

/**
 * Fills the {key} places of a text (lowercase letters and '_'); "{{" stands for a brace.
 */
public class Phrase {
    private CharSequence m_pattern;
    private HashMap<String, CharSequence> m_values = new HashMap<String, CharSequence>();

    private Phrase(CharSequence pattern)
    {
        m_pattern = pattern;
    }

    public static Phrase from(CharSequence pattern)
    {
        return new Phrase(pattern);
    }

    public Phrase put(String key, CharSequence value)
    {
        m_values.put(key, value);
        return this;
    }

    /**
     * Throws IllegalArgumentException for a key without a value.
     */
    public CharSequence format()
    {
        StringBuilder out = new StringBuilder();
        String pattern = m_pattern.toString();
        int i = 0;
        while(i < pattern.length())
        {
            char c = pattern.charAt(i);
            if(c != '{')
            {
                out.append(c);
                i++;
            }
            else if(i + 1 < pattern.length() && pattern.charAt(i + 1) == '{')
            {
                // Only an opening brace is doubled; a lone '}' is copied as it stands by the first
                // branch.
                out.append('{');
                i += 2;
            }
            else
            {
                // The key is whatever lies between this '{' and the next '}'. For example, with
                // "Hi {name}!" and name set to "Ann", '{' is at 3 and '}' is at 8, so the key is
                // "name", the output is "Hi Ann!" and the scan resumes at 9.
                int end = pattern.indexOf('}', i);
                String key = end < 0 ? "" : pattern.substring(i + 1, end);
                if(!m_values.containsKey(key))
                    throw new IllegalArgumentException("Missing value for key " + key);
                out.append(m_values.get(key));
                i = end + 1;
            }
        }
        return out.toString();
    }
}
