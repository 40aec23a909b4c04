package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;

/**
 * Holds a category as a main and an optional sub name, with an id, group id and type; toString
 * formats the pair for display.
 */
public class Category implements Serializable, Comparable<Category> {
	private static final long serialVersionUID = -534691167536061881L;
	
	private long id;
    private long groupid;
	private String mainCategory;
	private String subCategory;
	private int type;

	public Category() {
		id = 0;
		mainCategory = null;
		subCategory = null;
		type = -1;
	}

    /**
     * Unlike the no-argument constructor, this leaves id, groupid and type at Java's default of 0,
     * so type is 0 here rather than -1.
     */
    public Category(String mainCat,String subCat) {
        mainCategory = mainCat;
        subCategory = subCat;
    }

	public void setId(long id) {
		this.id = id;
	}	
	
	public long getId() {
		return id;
	}	
	
	public void setMainCategory(String mainCat) {
		this.mainCategory = mainCat;
	}
	public String getMainCategory() {
		return mainCategory;
	}
	public void setSubCategory(String subCat) {
		this.subCategory = subCat;
	}
	public String getSubCategory() {
		return subCategory;
	}
	public void setType(int type){
		this.type = type;
	}
	public long getType(){
		return this.type;
	}
	/**
	 * Gives "" when the main name is null or both names are empty, the main name alone when the
	 * sub name is empty, and "main : sub" otherwise; for example "Food" and "Bread" give "Food :
	 * Bread".
	 */
	public String toString() {
		String result = "";
		if (mainCategory == null) {
			result = "";
		} else {
			if (mainCategory.length() == 0 && (subCategory == null || subCategory.length() == 0)) {
				result = "";
			} else if (subCategory == null || subCategory.length() == 0) {
				result = mainCategory;
			} else {
				result = mainCategory + " : " + subCategory; 
			}
		}
		
		return result;
	}
	
	/**
	 * This overloads equals rather than overriding equals(Object), so collections and other code
	 * calling equals(Object) do not use it. It throws if this category's main or sub name is null.
	 */
	public boolean equals(Category anotherCategory) {
		return getMainCategory().equals(anotherCategory.getMainCategory()) && getSubCategory().equals(anotherCategory.getSubCategory());
	}

	@Override
	public int compareTo(Category category) {
		return 0;
	}

    public long getGroupid(){
        return this.groupid;
    }

    public void setGroupid(long groupid){
        this.groupid = groupid;
    }

}
