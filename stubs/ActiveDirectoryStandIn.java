package stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Stand-in for Active Directory, which these machines lack. It is the UnboundID LDAP SDK's
 * in-memory directory server holding DC=cts,DC=com from stubs/ad.ldif, with a simple bind that
 * takes a sAMAccountName where a DN is expected, as Active Directory does.
 */
public class ActiveDirectoryStandIn {

    // The naming context that LdapAuthentication.getLdapUserInfo searches.
    static final String BASE_DN = "DC=cts,DC=com";

    /**
     * Starts the stand-in on localhost.
     * @param port The port to listen on, or 0 for a free one.
     * @return The running server, whose getListenPort() gives the port.
     * @throws LDAPException If the data cannot be loaded or the port cannot be opened.
     */
    public static InMemoryDirectoryServer start(int port) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // AD's attribute names, such as sAMAccountName and thumbnailPhoto, are not in the standard schema.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        // The interceptor is built before the server it searches, so it reaches it through this holder.
        InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                String name = bind.getBindDN();
                if (name.isEmpty() || DN.isValidDN(name)) {
                    return;
                }
                // A name that is not a DN is a sAMAccountName, bare or after a domain prefix such as "CTS\".
                String accountName = name.substring(name.lastIndexOf('\\') + 1);
                SearchResultEntry entry = server[0].searchForEntry(BASE_DN, SearchScope.SUB,
                        Filter.createEqualityFilter("sAMAccountName", accountName));
                if (entry == null) {
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
                }
                request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        server[0].importFromLDIF(true, "stubs/ad.ldif");
        server[0].startListening();
        return server[0];
    }

    /**
     * Serves the stand-in until the process is stopped.
     * @param args The port to listen on.
     * @throws LDAPException If the server cannot start.
     */
    public static void main(String[] args) throws LDAPException {
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]));
        System.out.println("Active Directory stand-in listening on localhost:" + server.getListenPort());
    }
}
