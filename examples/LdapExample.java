import com.drabenix.util.ldap.LdapAccount;
import com.drabenix.util.ldap.LdapOperation;
import com.drabenix.util.ldap.LdapOperationFactory;
import com.drabenix.util.ldap.LdapResult;

import java.util.Arrays;
import java.util.Map;

/**
 * Authenticates the uid and password given on the command line through the library and prints
 * the outcome. Run it as the README shows:
 * <code>java -Dldap.config=target/ldap-config.properties -cp target/crypter-1.0.0.jar examples/LdapExample.java jdoe jdoe-secret</code>
 */
public class LdapExample {

	public static void main(String[] args) throws Exception {
		LdapOperation ldapOperation = LdapOperationFactory.create();
		LdapResult result = ldapOperation.authenticateWithStatus(args[0], args[1], null);
		System.out.println("Result code: " + result.getResultCode());
		System.out.println("Detail code: " + result.getDetailCode());
		LdapAccount account = result.getAccount();
		if (account != null) {
			System.out.println("Days to expiry: " + account.getNumberOfDaysToExpire());
			for (Map.Entry<String, String[]> attribute : account.getAttributes().entrySet()) {
				System.out.println(attribute.getKey() + ": " + Arrays.toString(attribute.getValue()));
			}
		}
	}
}
