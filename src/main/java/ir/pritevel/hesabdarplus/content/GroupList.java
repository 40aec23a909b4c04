/*
 * Two-level string list: groups and children are parallel, and add gives each new group an empty
 * child list so the indices always match. addChild and getChild need an existing group index, and
 * childrenCount adds up the sizes of all child lists.
 */
package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupList implements Serializable{
	private static final long serialVersionUID = 4078265053261526556L;
	private ArrayList<String> groups;
	private ArrayList<ArrayList<String>> children; 
	
	public GroupList() {
		groups = new ArrayList<String>();
		children = new ArrayList<ArrayList<String>>();
	}

	public int count(){
		return groups.size();
	}

	public int childrenCount(){
		int count = 0;
		for(int i = 0; i < groups.size(); i++){
			count += children.get(i).size();
		}
		return count;
	}

	public String get(int groupIndex){
		return groups.get(groupIndex);
	}

	public ArrayList<String> getChildren(int groupIndex){
		return children.get(groupIndex);
	}

	public String getChild(int groupIndex, int childIndex){
		return children.get(groupIndex).get(childIndex);
	}

	public void add(String groupName){
		groups.add(groupName);
		children.add(new ArrayList<String>());
	}

	public void addChild(int groupIndex, String child){
		children.get(groupIndex).add(child);
	}

	public boolean hasChild(int groupIndex){
		return children.get(groupIndex).size() > 0;
	}
}
