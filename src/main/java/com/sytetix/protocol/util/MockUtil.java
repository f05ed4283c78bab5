/*
 * Builds in-memory users and directory objects for tests. Every generator draws identifiers from
 * the shared static counter id, so each call shifts the ids of later objects, while extension
 * gives each generated user the next phone extension. The unit and building overloads link both
 * ways: nurses get the unit as parent and the unit gets them as children, and units get the
 * building likewise.
 */
package com.sytetix.protocol.util;

import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MockUtil {

  public static final String MOCK_PHONE = "555-1212";
  public static final String MOCK_PIN = "1111";
  public static final String MOCK_PASSWORD = "11111";
  public static final String NURSING_DEPT = "Nursing Dept";
  public static final String G_UNIT = "G-Unit";
  public static final String NURSE_FIRST_NAME = "Nurse";
  public static final String NURSE_TITLE = "nurse";
  /**
   * Incremented before use, so the first generated user gets extension 124.
   */
  private static int extension = 123;
  /**
   * Shared by all generators; generateNurse reads it as the last name before generateUser
   * increments it.
   */
  private static int id = 0;

  /**
   * Traced from id 0: the last name is "0", the nursing department takes id "0", the nurse takes
   * id "1" and username "n0", leaving id at 2.
   */
  public static User generateNurse() {
    return generateNurse(NURSE_FIRST_NAME, String.valueOf(id));
  }
  
  /**
   * Same as generateNurse(), then the parent is replaced; the nurse still gets its own fresh
   * nursing department.
   */
  public static User generateNurse(DirectoryObject parent) {
    User nurse = generateNurse(NURSE_FIRST_NAME, String.valueOf(id));
    nurse.setParent(parent);
    return nurse;
  }
  
  public static User generateNurse(String firstName, String lastName) {
    return generateUser(firstName, lastName, NURSE_TITLE, generateDepartment(NURSING_DEPT));
  }

  /**
   * Wraps the department name in a new directory object of type user, which uses one id before the
   * user takes the next.
   */
  public static User generateUser(String firstName, String lastName, String title, String department) {
    DirectoryObjectId parentId = new DirectoryObjectId(Integer.toString(id++), "user");
    DirectoryObject parent = new DirectoryObject(parentId, department);
    return generateUser(firstName, lastName, title, parent);
  }

  public static User generateUser(String firstName, String lastName, String title, DirectoryObject department) {
    // The local id shadows the static counter, so the counter must be named as MockUtil.id.
    String id = String.valueOf(MockUtil.id++);
    return generateUser(id, firstName, lastName, title, department);
  }

  public static User generateUser(String id, String firstName, String lastName, String title, DirectoryObject department) {
    extension++;
    

    User user = new User(id,
            generateUsername(firstName, lastName),
            "sytetix.com",
            firstName,
            lastName,
            title,
            MockUtil.MOCK_PHONE,
            String.valueOf(extension),
            "email@example.com",
            null,
            "thumb",
            "confirmed",
            firstName + " " + lastName,
            "555-555-5555",
            "888-888-8888");

    user.setOfflinePresence();
    user.setDepartment(department);
    return user;
  }

  public static ServerDirectoryNode generateServerUser(User user) {
    return new ServerDirectoryNode(user, MockUtil.MOCK_PASSWORD, MockUtil.MOCK_PIN);
  }

  /**
   * Lowercased first initial plus lowercased last name, so Nurse and Ward give nward; an empty
   * firstName makes substring throw.
   */
  public static SytetixCaseInsensitiveString generateUsername(String firstName, String lastName) {
    return new SytetixCaseInsensitiveString(firstName.substring(0, 1).toLowerCase() + lastName.toLowerCase());
  }

  public static DirectoryObject generateUnit(String name, DirectoryObject parent, List<User> children) {
    return generateDirectoryObj("location", "unit", name, parent, children);
  }

  /**
   * The unit is built as a User so it can be each nurse's parent; its children set is attached
   * only after all nurses exist.
   */
  public static User generateUnit(String name, DirectoryObject parent, int users) {
    User unit = (User)generateDirectoryObjAsUser("location", "unit", name, parent, null);
    Set<User> children = new HashSet<User>();
    for (int i = 0; i < users; i++) {
      children.add(generateNurse(unit));
    }
    unit.setChildren(children);
    return unit;
  }

  public static DirectoryObject generateBuilding(String name) {
    return generateDirectoryObj("location", "building", name, null, null);
  }

  /**
   * Unit names are the prefix plus the index, so prefix "U" with 2 units gives "U0" and "U1"; each
   * unit uses one id and each of its nurses two.
   */
  public static DirectoryObject generateBuilding(String name, String unitPrefix, int units, int users) {
    DirectoryObject building = generateDirectoryObj("location", "building", name, null, null);
    Set<User> children = new HashSet<User>();
    for (int i = 0; i < units; i++) {
      children.add(generateUnit(unitPrefix + i, building, users));
    }
    building.setChildren(children);
    return building;
  }

  public static DirectoryObject generateDepartment(String name) {
    return generateDirectoryObj("department", null, name, null, null);
  }

  public static DirectoryObject generateTeam(String name) {
    return generateDirectoryObj("team", null, name, null, null);
  }

  public static DirectoryObject generateContact(String name) {
    return generateDirectoryObj("contact", null, name, null, null);
  }
  
  /**
   * The role is built as a Location of subtype unit and then wrapped in a User.
   */
  public static User generateRole(String name) {
    DirectoryObject root = generateDirectoryObj("role", "unit", name, null, null);
    return new User(root);
  }

  /**
   * The subtype goes to the Location constructor, the type into the id, and the five trailing
   * reset arguments stay null.
   */
  public static DirectoryObject generateDirectoryObj(String type, String subType, String name,
          DirectoryObject parent,
          List<User> children) {
    Location obj = new Location(subType);
    obj.reset(new DirectoryObjectId(String.valueOf(id++), type),
            name,
            parent,
            children,
            null,
            null,
            null,
            null,
            null);
    return obj;
  }

  /**
   * Same shape as generateDirectoryObj, but the result is a User whose subtype is set after reset.
   */
  public static User generateDirectoryObjAsUser(String type, String subType, String name,
          DirectoryObject parent,
          List<User> children) {
    User obj = new User();
    obj.reset(new DirectoryObjectId(Integer.toString(id++), type),
            name,
            parent,
            children,
            null,
            null,
            null,
            null,
            null);
    obj.setSubtype(subType);
    return obj;
  }
}
