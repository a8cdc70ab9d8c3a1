import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

import com.cognizant.cimesg.accessjl.core.LdapAuthentication;

/**
 * Shows a caller's use of LdapAuthentication: logs a user in, then prints that user's directory info.
 */
public class LoginExample {

    /**
     * Runs the example.
     * @param args The .properties file, the user ID and the password.
     * @throws IOException If the properties file cannot be read.
     */
    public static void main(String[] args) throws IOException {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        LdapAuthentication ldap = new LdapAuthentication(config);
        try {
            boolean authenticated = ldap.authenticate(args[1], args[2]);
            System.out.println("Authenticated: " + authenticated);
            if (authenticated) {
                Map info = ldap.getLdapUserInfo(args[1], args[2]);
                for (Object key : info.keySet()) {
                    Object value = info.get(key);
                    // The photo is bytes, so its size is shown rather than its content.
                    if (key.equals("profilePhoto")) {
                        value = value == null ? "none" : ((byte[]) value).length + " bytes";
                    }
                    System.out.println(key + ": " + value);
                }
            }
        } catch (NamingException ex) {
            System.out.println("LDAP error: " + ex.getMessage());
            System.exit(1);
        }
    }
}
