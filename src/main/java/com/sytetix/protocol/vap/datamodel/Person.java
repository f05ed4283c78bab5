package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Object definition for a person node in the directory hierarchy.
 *
 */
public class Person extends Location
{
    public static final String PATIENT_SUBTYPE = "patient";

    /**
     * Last name of the person this node represents
     */
    private String family_name;

    /**
     * First name of the person this node represents
     */
    private String given_name;

    /**
     * Date of birth for this person
     */
    private Date dob;

    private String gender;

    /**
     * Virtual callable node associated with this person
     */
    private List<DirectoryObjectId> children_ids;

    private List<Vital> vitals;

    private List<Score> scores;

    private String primary_dx;

    /**
     * Code assigned to the person this node represents.
     */
    private String code;


    /**
     * Constructs a Person object given a DirectoryObjectId
     *
     * @param id The DirectoryObjectId that serves as the ID for this object.
     */
    public Person(DirectoryObjectId id)
    {
        super(id);
        String s = null;
        Date d = null;
        List l = null;
        // The typed locals make this call pick this class's nine-argument reset over the inherited
        // nine-argument one used in reset(Person). The raw List fits all three list parameters.
        reset(s,s,d,s,l,l,l,s,s);
    }

    public Person()
    {
        this(null,null,null,null,null,null,null,null,null, null);
    }

    public Person(String familyName, String givenName, Date dob, String gender,
                  List<ExternalId> externalIds, List<DirectoryObjectId> childrenIds,
                  List<Vital> vitalsList, List<Score> scoresList,
                  String primaryDx, String code)
    {
        reset(familyName,givenName,dob,gender,childrenIds,vitalsList,scoresList,primaryDx,code);
        if (!CollectionUtil.isNullOrEmpty(externalIds))
        {
            setExternalIds(externalIds);
        }
    }


    /**
     * Resets the Person object to values equivalent to the argument passed in.
     *
     * @param rhs The Person object to copy.
     */
    public void reset(Person rhs)
    {
        // Superclass fields go first, then person fields. Subtype, children and external ids
        // follow because the nine-argument reset does not set them.
        super.reset(rhs.getObjId(), rhs.getDisplayName(), rhs.getParent(),
                    null, rhs.getAvailableCount(), rhs.getBusyCount(), rhs.getPrev(), rhs.getCurrent(), rhs.getNext());
        reset(rhs.getFamilyName(), rhs.getGivenName(), rhs.getDob(), rhs.getGender(),
               rhs.getChildrenIds(), rhs.getVitals(), rhs.getScores(), rhs.getPrimaryDx(), rhs.getCode());
        setSubtype(rhs.getSubtype());
        setChildren(rhs.getChildren());
        // External ids are shared with rhs, while the non-empty person lists are copied.
        setExternalIds(rhs.getExternalIds());
    }

    public void reset(String familyName, String givenName, Date dob, String gender,
                      List<DirectoryObjectId> childrenIds, List<Vital> vitalsList, List<Score> scoresList,
                      String primaryDx, String code)
    {
        this.family_name = familyName;
        this.given_name = givenName;
        this.dob = dob;
        this.gender = gender;

        // Only non-empty lists are copied. A null or empty list leaves the current field as it is,
        // so this reset never clears children, vitals or scores.
        if (!CollectionUtil.isNullOrEmpty(childrenIds)) {
            this.children_ids = new ArrayList<DirectoryObjectId>(childrenIds);
        }

        if (!CollectionUtil.isNullOrEmpty(vitalsList))
        {
            this.vitals = new ArrayList<Vital>(vitalsList);
        }
        if (!CollectionUtil.isNullOrEmpty(scoresList))
        {   
            this.scores = new ArrayList<Score>(scoresList);
        }
        this.primary_dx = primaryDx;
        this.code = code;
    }

    /**
     * Gets the family name of the person represented by this object.
     *
     * @return Family name
     */
    public String getFamilyName()
    {
        return family_name;
    }

    public void setFamilyName(String family_name)
    {
        this.family_name = family_name;
    }

    /**
     * Gets the given name of the person represented by this object.
     *
     * @return given name
     */
    public String getGivenName()
    {
        return given_name;
    }

    public void setGivenName(String given_name)
    {
        this.given_name = given_name;
    }

    /**
     * Gets the date of birth of the person represented by this object.
     *
     * @return DOB
     */
    public Date getDob()
    {
        return dob;
    }

    public void setDob(Date dob)
    {
        this.dob = dob;
    }  

    /**
     * Gets the gender of the person represented by this object.
     *
     * @return Gender
     */
    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public void setVitals(List<Vital> vitals)
    {
        this.vitals = vitals;
    }

    public void setScores(List<Score> scores)
    {
        this.scores = scores;
    }

    public void addVitals(List<Vital> newVitals)
    {
        // As in Location, the list is created on first add so the helper never gets a null target.
        if (null == this.vitals)
        {
            this.vitals = new ArrayList<Vital>();
        }

        CollectionUtil.replaceAllOccurrencesOf(this.vitals,newVitals);
    }

    public void addScores(List<Score> newScores)
    {
        if (null == this.scores)
        {
            this.scores = new ArrayList<Score>();
        }
        CollectionUtil.replaceAllOccurrencesOf(this.scores,newScores);
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getPrimaryDx()
    {
        return primary_dx;
    }

    public void setPrimaryDx(String primary_dx)
    {
        this.primary_dx = primary_dx;
    }

    /**
     * Determines if this person is of the patient subtype.
     *
     * @return True if this person's subtype is patient.
     */
    public boolean isPatient()
    {
        // Case is ignored, so "Patient" also counts.
        return isSubtype(PATIENT_SUBTYPE);
    }

    public List<DirectoryObjectId> getChildrenIds()
    {
        return children_ids;
    }

    public List<Vital> getVitals()
    {
        return vitals;
    }

    public List<Score> getScores()
    {
        return scores;
    }

    public void setChildrenIds(List<DirectoryObjectId> children)
    {
        this.children_ids = children;
    }

    public boolean isInVirtualRoom()
    {
        // Only the first child id is checked. No children, or a first child with a null id, counts
        // as being in a virtual room.
        return CollectionUtil.isNullOrEmpty(children_ids) || children_ids.get(0).getId() == null;
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb)
    {
        super.appendFieldsToString(sb);
        // Names are always redacted here, while the other person fields print in full. Nothing is
        // added when printouts are abridged or isPerson() is false.
        if (!VapDataType.abridgePrintouts && isPerson()) {
            sb.append("  family_name: ");
            sb.append("[redacted]\n");

            sb.append("  given_name: ");
            sb.append("[redacted]\n");

            sb.append("  dob: ");
            sb.append(dob);
            sb.append("\n");

            sb.append("  gender: ");
            sb.append(gender);
            sb.append("\n");

            sb.append("  children_ids: ");
            sb.append(children_ids);
            sb.append("\n");

            sb.append("  vitals: ");
            sb.append(vitals);
            sb.append("\n");

            sb.append("  scores: ");
            sb.append(scores);
            sb.append("\n");

            sb.append("  primary_dx: ");
            sb.append(primary_dx);
            sb.append("\n");

            sb.append("  code: ");
            sb.append(code);
            sb.append("\n");
        }
    }


}
