package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;

/**
 * One row of the groups table. Type 0 groups accounts, 1 persons and 2 categories; id 0 is the
 * "all" pseudo group.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 2319264877420133580L;
	private long id;
	private String name;
	private int type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
