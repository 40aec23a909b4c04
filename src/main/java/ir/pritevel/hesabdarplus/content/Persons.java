/*
 * Keeps a list of Person entries with a parallel list of check flags, a running checked count and
 * a total balance computed once in init. setRoot can insert a placeholder at index 0; checking it
 * checks or unchecks everything through checkAll. getState turns the checked count, the entry
 * count fixed at construction and the optional group into a selection kind, which getShortString
 * and getFirstAccount read.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Persons implements Serializable {

  private static final long serialVersionUID = -7871445188946989206L;

  /**
   * Entry i is the check flag of persons.get(i), so every insert into one list must also be made
   * in the other.
   */
  private ArrayList<Boolean> personsCheckStates;
  private ArrayList<Person> persons;
  private boolean batchMode;
  /**
   * Person count taken in init; setRoot does not change it, so it excludes the root and is what
   * checkedCounter is compared with.
   */
  private int allItems;
  private int checkedCounter;
  public ArrayList<Long> checkedIds;
  /**
   * Once true, index 0 holds the placeholder and the selected-person queries start at index 1.
   */
  private boolean isRootAdded;
  private Price totalBalance;
  private ArrayList<Group> groups;
  private Group group;

  public Persons() {
    this(new ArrayList<Person>());
  }

  public Persons(Person... persons) {
    ArrayList<Person> ps = new ArrayList<Person>();
    for (Person p : persons)
      ps.add(p);
    this.init(ps);
  }

  public Persons(ArrayList<Person> persons) {
    this.init(persons);
  }

  /**
   * totalBalance is computed last because calcTotalBalance reads persons through size().
   */
  private void init(ArrayList<Person> persons) {
    this.persons = persons;
    this.personsCheckStates = new ArrayList<Boolean>();
    int count = persons.size();
    for (int i = 0; i < count; i++)
      this.personsCheckStates.add(false);
    this.batchMode = false;
    this.isRootAdded = false;
    this.allItems = persons.size();
    this.checkedCounter = 0;
    this.totalBalance = this.calcTotalBalance();
  }

  /**
   * Adds the root, then checks each person whose id is in ids through check, so the counter and
   * root flag update; with null ids nothing changes and no root is added.
   */
  public void setChecks(ArrayList<Long> ids) {
    if (ids != null) {
      this.setRoot("");
      Collections.sort(ids);
      int count = this.personsCheckStates.size();
      for (int i = 0; i < count; i++) {
        if (ids.contains(persons.get(i).getId()))
          this.check(i, true);
      }
    }
  }

  public ArrayList<Person> getPersons() {
    return this.persons;
  }

  public int size() {
    return this.persons.size();
  }

  public Person get(int position) {
    return this.persons.get(position);
  }

  /**
   * A second call only renames the existing root, so the two lists stay aligned.
   */
  public void setRoot(String name) {
    if (!this.isRootAdded) {
      Person person = new Person();
      person.setName(name);
      this.persons.add(0, person);
      this.personsCheckStates.add(0, false);
      this.isRootAdded = true;
    } else
      this.persons.get(0).setName(name);
  }

  public void setBatchMode(boolean mode) {
    this.batchMode = mode;
  }

  public boolean isRootAdded() {
    return this.isRootAdded;
  }

  public boolean isBatchMode() {
    return this.batchMode;
  }

  public void setCheckedCounter(int count) {
    this.checkedCounter = count;
  }

  /**
   * Position counts the root. Example with 3 persons, 2 checked and a root: checking the third
   * makes the count 3, equal to allItems, so the root flag is set too.
   */
  public void check(int position, boolean state) {
    if (this.isRootAdded && position == 0) {
      this.checkAll(state);
    } else {
      if (state)
        this.checkedCounter++;
      else
        this.checkedCounter--;

      this.personsCheckStates.set(position, state);
      if (this.isRootAdded) {
        if (this.areAllAccountsSelected())
          this.personsCheckStates.set(0, true);
        else if (this.personsCheckStates.get(0))
          this.personsCheckStates.set(0, false);
      }
    }

  }

  public void checkAll(boolean state) {
    if (state)
      this.checkedCounter = this.allItems;
    else
      this.checkedCounter = 0;

    for (int i = 0; i < this.persons.size(); i++)
      this.personsCheckStates.set(i, state);
  }

  public boolean isChecked(int position) {
    return this.personsCheckStates.get(position);
  }

  public boolean areAllAccountsSelected() {
    return this.allItems == this.checkedCounter;
  }

  /**
   * Gives the first real person only in state 2, stepping past the root when present; any other
   * state yields null.
   */
  public Person getFirstAccount() {
    return this.getState() == 2 ? (this.isRootAdded ? this.persons.get(1) : this.persons.get(0)) : null;
  }

  // -1: none selected, 1: all persons, 2: full group,
  // 3: single person, 4: batch selection
  public int getState() {
    // Stays 1 when every entry is checked but there is no group with a positive id. Example with
    // allItems 4: counter 4 and group id 7 gives 2, counter 1 gives 3, counter 2 gives 4, counter
    // 0 gives -1.
    int state = 1;
    if (this.checkedCounter == 0)
      state = -1;
    else if (this.checkedCounter == this.allItems && this.group != null && this.group.getId() > 0)
      state = 2;
    else if (this.checkedCounter != this.allItems)
      if (this.checkedCounter == 1)
        state = 3;
      else
        state = 4;

    return state;
  }

  /**
   * Skips index 0 when a root exists, so the placeholder name never appears.
   */
  public ArrayList<String> getSelectedPersons() {
    ArrayList<String> selectedPersons = new ArrayList<String>();

    int i = 0;
    if (this.isRootAdded)
      i = 1;

    int len = this.personsCheckStates.size();

    for (; i < len; i++)
      if (this.personsCheckStates.get(i))
        selectedPersons.add(this.persons.get(i).getName());

    return selectedPersons;
  }

  public ArrayList<Long> getSelectedPersonIds() {
    ArrayList<Long> selectedPersons = new ArrayList<Long>();

    int i = 0;
    if (this.isRootAdded)
      i = 1;

    int len = this.personsCheckStates.size();

    for (; i < len; i++)
      if (this.personsCheckStates.get(i))
        selectedPersons.add(this.persons.get(i).getId());

    return selectedPersons;
  }

  /**
   * <code>getCheckedItemsCount</code> returns number of
   * selected item.
   * 
   * @return number of selected item.
   */
  public int getCheckedItemsCount() {
    return this.checkedCounter;
  }

  /**
   * State 3 uses the first checked name and state 2 the group name; -1 matches no case, so null is
   * returned.
   */
  public String getShortString(Context context) {
    String s = null;
    switch (getState()) {
    case 1:
      s = Locale.getString(context, R.string.all_persons);
      break;
    case 4:
      s = Locale.getString(context, R.string.batch_select);
      break;
    case 3:
      s = this.getSelectedPersons().get(0);
      break;
    case 2:
      s = this.getGroup().getName();
      break;
    }

    return s;
  }

  /**
   * Null balances are skipped, and the sum starts at zero in Price.theUnit, so an empty list
   * totals zero.
   */
  private Price calcTotalBalance() {
    Price tot = new Price(0, Price.theUnit);
    for (int i = 0, count = this.size(); i < count; i++)
      if (this.persons.get(i).getBalance() != null)
        tot = tot.add(this.persons.get(i).getBalance());

    return tot;
  }

  public Price getTotalBalance() {
    return this.totalBalance;
  }

  public Price getShowingTotalBalance() {
    return this.totalBalance.getPositive();
  }

  public ArrayList<Group> getGroups() {
    return groups;
  }

  public void setGroups(ArrayList<Group> groups) {
    this.groups = groups;
  }

  public Group getGroup() {
    return group;
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  /**
   * With no groups the result is a one-slot array holding null; otherwise it holds one name per
   * group, in list order.
   */
  public String[] getGroupNames(Context context) {
    String[] names;
    if (this.groups == null) {
      names = new String[1];
    } else {
      int count = this.groups.size();
      Group all = new Group();
      all.setName(Locale.getString(context, R.string.all_groups));
      all.setType(2);
      names = new String[count];
      for (int i = 0; i < count; i++)
        names[i] = this.groups.get(i).getName();
    }

    return names;
  }
}
