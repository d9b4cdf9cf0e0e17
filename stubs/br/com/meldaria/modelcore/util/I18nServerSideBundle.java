/* Stand-in for the host platform's server-side messages: the resource bundle named after the caller's class
 * (e.g. services/TriagemSPBean.properties); a missing key answers the key itself. Arguments go through MessageFormat. */
package br.com.meldaria.modelcore.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nServerSideBundle {

    public static String getString(String key, Class<?> owner) {
        return getString(key, owner, null);
    }

    public static String getString(String key, Class<?> owner, Object[] args) {
        String pattern = key;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(owner.getName(), new Locale("pt", "BR"), owner.getClassLoader());
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            // key stays as the text
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
