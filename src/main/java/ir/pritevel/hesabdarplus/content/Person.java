package ir.pritevel.hesabdarplus.content;

import android.content.Context;
import android.os.Bundle;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.database.ORMGroup;
import ir.pritevel.hesabdarplus.database.ORMPerson;
import ir.pritevel.hesabdarplus.database.ORMPreference;

import java.io.Serializable;

public class Person implements Serializable, Form.IFrom {

  /**
   * Fixed so that a Person passed through a Bundle or stored serialized still deserializes after
   * edits.
   */
  private static final long serialVersionUID = -4275151282298265580L;
  private long id = 0;
  private String name = null;
  private Price balance = new Price(0, Price.theUnit);
  private long initTransId = 0;
  private long groupId = 0;
  private String tel = null;
  private String email = null;
  private String description = null;
  private int initialTransType = -1;
  private Price initialBalance = new Price(0, Price.theUnit);
  private boolean allPerson = false;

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

  public Price getBalance() {
    return balance;
  }

  public void setBalance(Price balance) {
    this.balance = balance;
  }

  public long getInitTransId() {
    return initTransId;
  }

  public void setInitTransId(long initTransId) {
    this.initTransId = initTransId;
  }

  public long getGroupId() {
    return groupId;
  }

  public void setGroupId(long groupId) {
    this.groupId = groupId;
  }

  public String getTel() {
    return tel;
  }

  public void setTel(String tel) {
    this.tel = tel;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isAllPerson() {
    return allPerson;
  }

  public void setAllPerson(boolean state) {
    allPerson = state;
  }

  public int getInitialTransType() {
    return initialTransType;
  }

  public void setInitialTransType(int initialTransType) {
    this.initialTransType = initialTransType;
  }

  public Price getInitialBalance() {
    return initialBalance;
  }

  public void setInitialBalance(Price amount) {
    this.initialBalance = amount;
  }

  public static int getBalanceColorRes(Price balance) {
    // Zero is black, a negative balance uses the income color and a positive one the expense
    // color.
    return balance.isZero() ? R.color.black : balance.isNegative() ? R.color.income : R.color.expense;
  }

  public static String getBalanceTitle(Context context, Price balance) {
    // Returns null for a zero balance, so callers must handle a missing title.
    return balance.isZero() ? null : balance.isNegative() ? Locale.getString(context, R.string.debtor)
        : Locale.getString(context, R.string.creditor);
  }

  public static Price getShowingBalance(Price balance) {
    // Sign is shown by color and title, so only the magnitude is displayed.
    return balance.getPositive();
  }

  /**
   * Builds a pseudo-person with id 0 whose balance is the total over all persons; it is never
   * stored.
   */
  public static Person getAllPerson(Context context) {
    ORMPerson orm = new ORMPerson(context, null, new Person());
    Price totBal = orm.getTotalBalance();
    Person allPerson = new Person();
    allPerson.setName(Locale.getString(context, R.string.all_persons));
    allPerson.setBalance(totBal);
    allPerson.setAllPerson(true);
    return allPerson;
  }

  /**
   * <code>getPersonWithId</code> returns a person with given id
   * 
   * @param id
   *          person id
   * @param context
   *          context
   * 
   * @return a person if it's exist in database, otherwise
   *         returns <b>null</b>
   */
  public static Person getPersonWithId(long id, Context context) {
    Person per = new Person();
    per.setId(id);
    ORMPerson orm = new ORMPerson(context, null, per);
    return orm.select();
  }

  /**
   * <code>getPersonsWithGroupId</code> returns a list of
   * persons with given group id
   * 
   * @param id
   *          group id
   * @param context
   *          context
   * 
   * @return a list of persons in the group
   */
  public static Persons getPersonsWithGroupId(long id, Context context) {
    Person per = new Person();
    per.setGroupId(id);
    ORMPerson orm = new ORMPerson(context, null, per);
    return orm.selectAll();
  }

  /**
   * <code>getLastPerson</code> returns last person last seen
   * by user. this returns all persons pseudo-person if no
   * person exist or error occured. Note that it doesn't store
   * a preference value in Preference table.
   * 
   * @param context
   *          context
   * 
   * @return A person. if last person seen is not present or
   *         error occurred, returns All persons pseudo-person
   *         (returned by {@link #getAllPerson})
   */
  public static Person getLastPerson(Context context) {
    Person person;
    Preference pref = new Preference();
    // Same preference key that getStatisticsLastPersonId reads, so both follow the same last
    // person.
    pref.setName("pref_last_person_seen");
    ORMPreference orm = new ORMPreference(context, null, pref);
    String savedPersonId = orm.select();
    if (savedPersonId == null) {
      person = getAllPerson(context);
    } else {
      try {
        // A stored value that is not a number falls back to the all persons item below, as does a
        // deleted person.
        person = Person.getPersonWithId(Long.valueOf(savedPersonId), context);
        if (person == null)
          person = getAllPerson(context);
      } catch (NumberFormatException e) {
        person = getAllPerson(context);
      }
    }
    return person;
  }

  /**
   * <code>getAllGroupItem</code> returns an All group item
   * 
   * @param context
   *          context used for the item's name
   * 
   * @return A group
   */
  public static Group getAllGroupItem(Context context) {
    Group group = new Group();
    group.setName(Locale.getString(context, R.string.all_persons));
    // Type 1 marks the all persons group item; getGroupNames uses type 2 for all groups.
    group.setType(1);

    return group;
  }

  /**
   * <code>getGroupWithId</code> returns a group with given id
   * 
   * @param id
   *          group id
   * @param context
   *          context
   * 
   * @return a group if it's exist in database, otherwise
   *         returns <b>null</b>
   */
  public static Group getGroupWithId(long id, Context context) {
    Group g = new Group();
    g.setId(id);
    ORMGroup orm = new ORMGroup(context, null, g);
    return orm.select();
  }

  /**
   * <code>getLastGroup</code> returns group last seen by user.
   * If no group exist or error occured, it returns all
   * groups item (returned by {@link #getAllGroupItem}).
   * Note that it doesn't store a preference value in
   * Preference table.
   * 
   * @param context
   *          context
   * 
   * @return group last seen or All group item
   */
  public static Group getLastGroup(Context context) {
    Group group;
    Preference pref = new Preference();
    pref.setName("pref_last_person_group_seen");
    ORMPreference orm = new ORMPreference(context, null, pref);
    String savedGroupId = orm.select();
    if (savedGroupId == null) {
      group = getAllGroupItem(context);
    } else {
      try {
        // A non-numeric stored id or a group no longer in the database both give the All group
        // item.
        group = Person.getGroupWithId(Long.valueOf(savedGroupId), context);
        if (group == null)
          group = getAllGroupItem(context);
      } catch (NumberFormatException e) {
        group = getAllGroupItem(context);
      }
    }
    return group;
  }

  /**
   * <code>getStatisticsLastGroupId</code> returns group last
   * seen by user in statistics fragment. If no group exist or
   * no preference named
   * <code>pref_last_statistics_person_group_seen</code>
   * exists, it returns 0;
   * 
   * @param context
   *          context
   * 
   * @return group last seen by user in statistics fragment, 0
   *         otherwise
   */

  public static long getStatisticsLastGroupId(Context context) {
    long id = 0;
    Preference pref = new Preference();
    pref.setName("pref_last_statistics_person_group_seen");
    ORMPreference orm = new ORMPreference(context, null, pref);
    String savedGroupId = orm.select();
    if (savedGroupId == null)
      id = 0;
    else {
      try {
        id = Long.valueOf(savedGroupId);
      } catch (NumberFormatException e) {
        id = 0;
      }
    }
    // Only positive ids are looked up; a stored group that was deleted maps back to 0.
    if (id > 0) {
      Group g = new Group();
      g.setId(id);
      ORMGroup ormGroup = new ORMGroup(context, null, g);
      if (!ormGroup.isGroupExist())
        id = 0;
    }
    return id;
  }

  /**
   * <code>getStatisticsLastPersonId</code> returns id of the
   * person last seen by user, or 0 if there's none or it can't
   * be parsed.
   * 
   * @param context
   *          context
   * 
   * @return id of the person last seen, 0 otherwise
   */
  public static long getStatisticsLastPersonId(Context context) {
    // Unlike getStatisticsLastGroupId, this does not check that the person still exists.
    long id = 0;
    Preference pref = new Preference();
    pref.setName("pref_last_person_seen");
    ORMPreference orm = new ORMPreference(context, null, pref);
    String savedPersonId = orm.select();
    if (savedPersonId == null)
      id = 0;
    else {
      try {
        id = Long.valueOf(savedPersonId);
      } catch (NumberFormatException e) {
        id = 0;
      }
    }
    return id;
  }

  /**
   * <code>getStatisticsLastPerson</code> returns persons last
   * seen by user in statistics. If there's no last group, the
   * last person seen (or <code>all accounts</code>) is returned,
   * otherwise all persons of the last group are returned.
   * 
   * @param context
   *          context
   * 
   * @return Persons object contains seen person or full group
   */
  public static Persons getStatisticsLastPerson(Context context) {
    Persons pers;
    long groupId = getStatisticsLastGroupId(context);
    if (groupId == 0) {
      Person p = getLastPerson(context);
      pers = new Persons(p);
      // The all persons pseudo-person leaves the single entry unchecked, so the counter stays 0
      // and getState gives -1.
      if (p.isAllPerson())
        pers.checkAll(false);
      else
        pers.checkAll(true);

    } else {
      pers = Person.getPersonsWithGroupId(groupId, context);
      int size = pers.size();
      // An empty group is replaced by one blank person so the list has a row to show, keeping the
      // group for its name.
      if (size == 0) {
        // add a message in list for empty group
        Persons ps = new Persons(new Person());
        ps.setGroup(pers.getGroup());
        pers = ps;
      }
      pers.checkAll(true);
    }

    return pers;
  }

  public static int checkFormError(Person p) {
    // Returns 0 when the name is missing and -1 otherwise; only the name is required.
    return p.getName() == null ? 0 : -1;
  }

  public static Person getFromForm(Bundle bundle) {
    // Bundle keys "0" to "3" match the ids handled by setFormItem.
    Person person = (Person) bundle.getSerializable("Person");
    person.setName((String) bundle.getSerializable(String.valueOf(0)));
    person.setTel((String) bundle.getSerializable(String.valueOf(1)));
    person.setEmail((String) bundle.getSerializable(String.valueOf(2)));
    person.setDescription((String) bundle.getSerializable(String.valueOf(3)));
    return person;
  }

  @Override
  public void setFormItem(int id, Object value) {
    // Ids outside 0 to 3 are ignored.
    switch (id) {
    case 0:
      name = (String) value;
      break;
    case 1:
      tel = (String) value;
      break;
    case 2:
      email = (String) value;
      break;
    case 3:
      description = (String) value;
      break;
    }
  }

}
