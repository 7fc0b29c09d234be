// Stand-in for the Sina, Tencent QQ, Renren and Douban sign-in and share services, which can't be had here.
package snsstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts live in this JVM. Signing in on a service gives the account already signed in there on this
 * device, else a new one (id and name from the service and a counter). Friends of an account are the other
 * accounts of its service.
 */
public class SignInService {
	public static final String SINA = "sina";
	public static final String QQ = "qq";
	public static final String RENREN = "renren";
	public static final String DOUBAN = "douban";

	public static class Account {
		public String service;
		public String uid;
		public String name;
		public String token;
	}

	public static class Post {
		public String service;
		public String uid;
		public String text;
		public String pic;
	}

	private static int counter = 0;
	private static List<Account> accounts = new ArrayList<Account>();
	private static Map<String, Account> signedIn = new HashMap<String, Account>();
	private static List<Post> posts = new ArrayList<Post>();

	/** The sign-in page: answers the account signed in on the service, after a new sign-in if none is. */
	public static synchronized Account signIn(String service) {
		Account account = signedIn.get(service);
		if (account == null) {
			counter++;
			account = new Account();
			account.service = service;
			account.uid = String.valueOf(100000 + counter);
			account.name = service + "_user" + counter;
			account.token = service + "_token_" + counter;
			accounts.add(account);
			signedIn.put(service, account);
		}
		return account;
	}

	public static synchronized void signOut(String service) {
		signedIn.remove(service);
	}

	public static synchronized Account byToken(String token) {
		for (Account account : accounts) {
			if (account.token.equals(token))
				return account;
		}
		return null;
	}

	public static synchronized Account byUid(String service, String uid) {
		for (Account account : accounts) {
			if (account.service.equals(service) && account.uid.equals(uid))
				return account;
		}
		return null;
	}

	public static synchronized List<Account> friends(Account of) {
		List<Account> list = new ArrayList<Account>();
		for (Account account : accounts) {
			if (account != of && account.service.equals(of.service))
				list.add(account);
		}
		return list;
	}

	/** Posts text with a picture (a file path, may be null) as the token's account. */
	public static synchronized boolean post(String token, String text, String pic) {
		Account account = byToken(token);
		if (account == null)
			return false;
		Post post = new Post();
		post.service = account.service;
		post.uid = account.uid;
		post.text = text;
		post.pic = pic;
		posts.add(post);
		return true;
	}

	public static synchronized List<Post> getPosts() {
		return new ArrayList<Post>(posts);
	}
}
