package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.LangUtil;

import java.util.Date;
import java.util.List;

/**
 * Score object.
 */
public class Score extends VapDataType
{
    private List<DerivedFrom> derived_from;
    private String display_style;
    /**
     * The setter stores the Date it is given, so changing that Date later changes this score's
     * equality and hash.
     */
    private Date effective_timestamp;
    private String id;
    private String interpretation;
    private String max_value;
    private String name;
    private String value;
    private List<String> risk_context;
    private List<String> tasks;
    private String score_url;

    /**
     * Return the interpretation.
     */
    public String getInterpretation()
    {
        return interpretation;
    }

    /* Set the interpretation
    *
    * @param interpretation - the new interpretation of the score
    */
    public void setInterpretation( String interpretation )
    {
        this.interpretation = interpretation;
    }

    /**
     * Return the max value.
     */
    public String getMax_value()
    {
        return max_value;
    }

    /**
     * Set the max value.
     *
     * @param max_value - The max value for this score
     */
    public void setMax_value( String max_value )
    {
        this.max_value = max_value;
    }

    /**
     * Return the score name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the score name.
     *
     * @param name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Return the score value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Set the score value.
     *
     * @param value
     */
    public void setValue( String value )
    {
        this.value = value;
    }

    /**
     * Return the derived_from.
     */
    public List<DerivedFrom> getDerived_from()
    {
        return derived_from;
    }

    public void setDerived_from( List<DerivedFrom> derived_from )
    {
        this.derived_from = derived_from;
    }

    /**
     * Return the Score display style
     */
    public String getDisplayStyle()
    {
        return display_style;
    }

    /**
     * Set the Score display style.
     *
     * @param display_style - The display style for this score
     */
    public void setDisplayStyle( String display_style )
    {
        this.display_style = display_style;
    }

    /*
    * Get the Date the score was calculated
    *
    */
    public Date getEffective_timestamp()
    {
        return effective_timestamp;
    }

    /*
    * Set the Date the score was calculated
    *
    * @param effective_timestamp
    */
    public void setEffective_timestamp( Date effective_timestamp )
    {
        this.effective_timestamp = effective_timestamp;
    }

    /**
     * Return the list of tasks related to this score.
     */
    public List<String> getTasks()
    {
        return tasks;
    }

    /**
     * Set the list of tasks related to this score.
     *
     * @param tasks
     */
    public void setTasks( List<String> tasks )
    {
        this.tasks = tasks;
    }

    /**
     * Return the list of items in the local risk context.
     */
    public List<String> getRisk_context()
    {
        return risk_context;
    }

    /**
     * Set the list of items in the local risk context.
     *
     * @param risk_context
     */
    public void setRisk_context( List<String> risk_context )
    {
        this.risk_context = risk_context;
    }

    /**
     * Get the score id
     *
     * @return The score id
     */
    public String getId()
    {
        return id;
    }

    /*
    * Set the score id
    *
    * @param id
    */
    public void setId( String id )
    {
        this.id = id;
    }

    /**
     * Get the score URL
     */
    public String getScore_url()
    {
        return score_url;
    }

    /**
     * Set the score URL
     *
     * @param score_url
     */
    public void setScore_url( String score_url )
    {
        this.score_url = score_url;
    }

    @Override
    protected void appendFieldsToString( StringBuffer str )
    {
        super.appendFieldsToString( str );

        // Abridged printouts add nothing beyond the superclass fields.
        if ( !abridgePrintouts )
        {
            str.append( "  interpretation: " );
            str.append( interpretation );
            str.append( "\n" );
            str.append( "  max_value: " );
            str.append( max_value );
            str.append( "\n" );
            str.append( "  name: " );
            str.append( name );
            str.append( "\n" );
            str.append( "  value: " );
            str.append( value );
            str.append( "\n" );
            str.append( "  derived_from: " );
            str.append( derived_from );
            str.append( "\n" );
            str.append( "  display_style: " );
            str.append( display_style );
            str.append( "\n" );
            str.append( "  effective_timestamp: " );
            str.append( effective_timestamp );
            str.append( "\n" );
            str.append( "  tasks: " );
            str.append( tasks );
            str.append( "\n" );
            str.append( "  risk_context: " );
            str.append( risk_context );
            str.append( "\n" );
            str.append( "  id: " );
            str.append( id );
            str.append( "\n" );
            str.append( "  score_url: " );
            str.append( score_url );
            str.append( "\n" );
        }
    }

    /**
     * Scores are equal when name, value, id and effective timestamp match. Interpretation, max
     * value, tasks, URL and the other fields are ignored.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;

        if ( !( obj instanceof Score ) )
            return false;

        Score s = ( Score ) obj;
        return LangUtil.safeEquals( name, s.name ) &&
               LangUtil.safeEquals( value, s.value ) &&
               LangUtil.safeEquals( id, s.id ) &&
               LangUtil.safeEquals( effective_timestamp, s.effective_timestamp );
    }

    @Override
    public int hashCode()
    {
        // Hashes only part of what equals compares, leaving value out, so equal scores still hash
        // the same. Scores that differ only in value share a hash.
        int result = 31 * ( name != null ? name.hashCode() : 0 );
        // The last two terms are simply added, so swapping the id and timestamp hashes gives the
        // same result. For example, a score with only name "a" set hashes to 31 × 97 = 3007.
        result += ( effective_timestamp != null ? effective_timestamp.hashCode() : 0 );
        result += ( id != null ? id.hashCode() : 0 );
        return result;
    }
}
