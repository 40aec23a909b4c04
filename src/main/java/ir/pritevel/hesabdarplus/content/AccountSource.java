package ir.pritevel.hesabdarplus.content;

/**
 * One row of the sources table: a text value attached to an account.
 */
public class AccountSource {
	private long id;
	private Account account;
	private String value;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
