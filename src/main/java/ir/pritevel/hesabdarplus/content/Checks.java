/*
 * Keeps the checks shown in a list, together with a separate list of those removed from it, so
 * removed checks can still be reached by index through getDeleted. getTotalPrice adds up the
 * amounts of the remaining checks only.
 */
package ir.pritevel.hesabdarplus.content;

import ir.pritevel.hesabdarplus.Price;

import java.io.Serializable;
import java.util.ArrayList;

public class Checks implements Serializable{
	private static final long serialVersionUID = 5631117104056556134L;
	public ArrayList<Check> checks = new ArrayList<Check>();
	public ArrayList<Check> deleted = new ArrayList<Check>();
	public boolean checksViewFull = false;
	
	public int getCount(){
		return checks.size();
	}
	
	public void add(Check check){
		checks.add(check);
	}
	
	public void remove(int item){
		// The check is copied into deleted before it is removed, so a removed check is never lost.
		deleted.add(checks.get(item));
		checks.remove(item);
	}
	
	public void set(int item, Check check){
		checks.set(item, check);
	}
	
	public Check get(int item){
		return checks.get(item);
	}
	
	public Check getDeleted(int item){
		return deleted.get(item);
	}
	
	public Price getTotalPrice(){
		// The sum starts at zero in the global unit, and the result of each add is assigned back
		// to p.
		Price p = new Price(0, Price.theUnit);
		for(int i = 0, count = checks.size(); i < count; i++){
			p = p.add(checks.get(i).getAmount());
		}
		return p;
	}
}
