/*
 * Models a content item row in the PPS_SCOS table and the rules for its web path. Static
 * initializers build the field list, two code tables for type and icon, the extra fields and a set
 * of reserved paths, and the Info base class reaches them through getFields and getExtraFields.
 * validate checks the dates, the retry count and the maximum score, either collecting errors or
 * throwing them. setURL, getURL and constructUniqueUrl derive a path from the numeric id and the
 * type, and validateUrlFragment normalizes a path typed by a user. comparatorByDateBegin orders
 * rows by start date, and main prints validation results for sample paths.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Sco extends Info
{
    /**
     * In the shown code this logger is used only by the comparator, to log exceptions from
     * getDate.
     */
    private static final Logger logger = LogManager.getLogger( Sco.class );

    /**
     * This represents the maximum length of the URL of the SCO which is used to make web links to
     * it.
     */
    public static final int SCO_URL_MAX_LENGTH = 60;
    
    /**
     * The absolute minimum length of the url. 
     */
    public static final int SCO_URL_MIN_LENGTH = 1;
    
    /**
     * Column definitions for the PPS_SCOS table; each field constant below holds the name that
     * registering the column here returned.
     */
    private static final Fields fields = new Fields( "PPS_SCOS" );
    /**
     * Fields beyond the table columns, filled in the static block with the tag, keywords and
     * maximum score entries and exposed through getExtraFields.
     */
    private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

    // Fields ---------------------------------------------------------------

    public static final String  ID                      = fields.primaryKey("sco-id");
    public static final String  ACCOUNT_ID              = fields.addId("account-id");
    public static final String  FOLDER_ID               = fields.addId("folder-id");
    public static final String  SOURCE_ID               = fields.addId("source-sco-id");
    /**
     * A name needs 1 to 254 characters, while a description may be empty and can run up to 4000.
     */
    public static final String  NAME                    = fields.addString("name", 1, 254);
    public static final String  DESCRIPTION             = fields.addString("description",0,4000);
    public static final String  TYPE                    = fields.addLong("type");
    public static final String  ICON                    = fields.addLong("icon");
    public static final String  MAX_RETRIES             = fields.addLong("max-retries");
    /**
     * The path is capped at SCO_URL_MAX_LENGTH, so both generated and user paths must fit in 60
     * characters, counting both slashes.
     */
    public static final String  URL                     = fields.addString("url-path", 1, SCO_URL_MAX_LENGTH);
    public static final String  LANG                    = fields.addId("lang");
    public static final String  VERSION                 = fields.addLong("version");
    public static final String  DISPLAY_SEQ             = fields.addLong("display-seq");
    /**
     * validate compares these two dates and requires the start to be strictly before the end.
     */
    public static final String  DATE_BEGIN              = fields.addDate("date-begin" );
    public static final String  DATE_END                = fields.addDate("date-end" );
    public static final String  DATE_CREATED            = fields.addCreated();
    public static final String  DATE_MODIFIED           = fields.addModified();
    public static final String  DISABLED                = fields.addDisabled();

    /**
     * TYPE values map stored longs to names: -2 and -1 are tree and folder, 0 is content, and the
     * other codes skip numbers between them.
     */
    public static final Enum    ENUM_TYPE               = fields.addEnum(TYPE);
    public static final String  TYPE_TREE               = ENUM_TYPE.add(-2, "tree");
    public static final String  TYPE_FOLDER             = ENUM_TYPE.add(-1, "folder");
    public static final String  TYPE_CONTENT            = ENUM_TYPE.add(0, "content");
    public static final String  TYPE_MEETING            = ENUM_TYPE.add(3, "meeting");
    public static final String  TYPE_SEMINAR_SESSION    = ENUM_TYPE.add(5, "seminarsession");
    public static final String  TYPE_POD                = ENUM_TYPE.add(11, "pod");
    public static final String  TYPE_CURRICULUM         = ENUM_TYPE.add(14, "curriculum");
    public static final String  TYPE_LINK               = ENUM_TYPE.add(15, "link");
    public static final String  TYPE_EVENT              = ENUM_TYPE.add(16, "event");
    public static final String  TYPE_EXT_EVENT          = ENUM_TYPE.add(17, "external-event");
    public static final String  TYPE_SHORTCUT           = ENUM_TYPE.add(21, "shortcut" );
    public static final String  TYPE_NAMEVC_LICENSE     = ENUM_TYPE.add(22, "namedvclicense" );
    public static final String  TYPE_CUSTOM_POD         = ENUM_TYPE.add(23, "custom-pod" );

    /**
     * Eleven of the thirteen TYPE codes reappear here with the same names. Code 5, however, is
     * seminarsession as a type but swf as an icon, and 23 has no icon, so an item's icon code need
     * not match its type.
     */
    public static final Enum    ENUM_ICON               = fields.addEnum(ICON);
    public static final String  ICON_TREE               = ENUM_ICON.add(-2, "tree");
    public static final String  ICON_FOLDER             = ENUM_ICON.add(-1, "folder");
    public static final String  ICON_CONTENT            = ENUM_ICON.add(0, "content");
    public static final String  ICON_MEETING            = ENUM_ICON.add(3, "meeting");
    public static final String  ICON_CURRICULUM         = ENUM_ICON.add(14, "curriculum");
    public static final String  ICON_SCO_LINK           = ENUM_ICON.add(15, "link");
    public static final String  ICON_EVENT              = ENUM_ICON.add(16, "event");
    public static final String  ICON_SHORTCUT           = ENUM_ICON.add(21, "shortcut");
    public static final String  ICON_NAMEDVC_LICENSE    = ENUM_ICON.add(22, "namedvclicense");
    public static final String  ICON_COURSE             = ENUM_ICON.add(1, "course");
    public static final String  ICON_IMAGE              = ENUM_ICON.add(6, "image");
    public static final String  ICON_SWF                = ENUM_ICON.add(5, "swf");
    public static final String  ICON_FLV                = ENUM_ICON.add(4, "flv");
    public static final String  ICON_SESSION            = ENUM_ICON.add(7, "session");
    public static final String  ICON_ARCHIVE            = ENUM_ICON.add(8, "archive");
    public static final String  ICON_ATTACHMENT         = ENUM_ICON.add(9, "attachment");
    public static final String  ICON_POD                = ENUM_ICON.add(11, "pod");
    public static final String  ICON_LOGOS              = ENUM_ICON.add(12, "logos");
    public static final String  ICON_LMS_PLUGIN         = ENUM_ICON.add(13, "lms-plugin");
    public static final String  ICON_EXT_EVENT          = ENUM_ICON.add(17, "external-event");
    public static final String  ICON_SEMINAR            = ENUM_ICON.add(18, "seminar");
    public static final String  ICON_VIRTUAL_CLASSROOM  = ENUM_ICON.add(19, "virtual-classroom");
    public static final String  ICON_TRANSCRIPT         = ENUM_ICON.add(20, "transcript");

    /**
     * Codes from 1000 upward form a separate block. The entries from 1041 to 1045 continue that
     * block.
     */
    public static final String ICON_PRESENTATION        = ENUM_ICON.add(1000, "presentation");
    public static final String ICON_TEMPLATE            = ENUM_ICON.add(1011, "meeting-template");
    public static final String ICON_CAPTIVATE           = ENUM_ICON.add(1020, "captivate");
    public static final String ICON_AUTHORWARE          = ENUM_ICON.add(1021, "authorware");
    public static final String ICON_HTML                = ENUM_ICON.add(1022, "html");
    public static final String ICON_PRODUCER            = ENUM_ICON.add(1023, "producer");
    public static final String ICON_MP3                 = ENUM_ICON.add(1024, "mp3");
    public static final String ICON_PDF                 = ENUM_ICON.add(1025, "pdf");
    public static final String ICON_PDF2SWF             = ENUM_ICON.add(1026, "pdf2swf");
    public static final String ICON_F4V                 = ENUM_ICON.add(1027, "f4v");
    public static final String ICON_MP4                 = ENUM_ICON.add(1028, "mp4");
    public static final String ICON_SCORM               = ENUM_ICON.add(1029, "scorm");
    public static final String ICON_CAPTIVATE_HTML5     = ENUM_ICON.add(1030, "captivate-html5");
    public static final String ICON_CAPTIVATE_HTML5S    = ENUM_ICON.add(1031, "captivate-html5s");
    public static final String ICON_PRESENTATION_HTML   = ENUM_ICON.add(1032, "presentation-html");
    public static final String ICON_PRODUCER_HTML       = ENUM_ICON.add(1033, "producer-html");
    public static final String ICON_MP4_ARCHIVE         = ENUM_ICON.add(1034, "mp4-archive");
    public static final String ICON_CAPTIVATE_HYBRID    = ENUM_ICON.add(1035, "captivate-hybrid");
    public static final String ICON_PRESENTATION_HYBRID = ENUM_ICON.add(1036, "presentation-hybrid");
    public static final String ICON_PRODUCER_HYBRID     = ENUM_ICON.add(1037, "producer-hybrid");
    public static final String ICON_POD_HYBRID          = ENUM_ICON.add(1038, "pod-hybrid");
    public static final String ICON_POD_HTML            = ENUM_ICON.add(1039, "pod-html");
    public static final String ICON_POD_SWF             = ENUM_ICON.add(1040, "pod-swf");

    public static final String ICON_CONTENT_NOT_SUPPORTED       = ENUM_ICON.add(1041, "content-not-supported");
    public static final String ICON_CAPTIVATE_SWF_NOT_SUPPORTED = ENUM_ICON.add(1042, "captivate-swf-not-supported");
    public static final String ICON_PRESENTER_NOT_SUPPORTED      = ENUM_ICON.add(1043, "presenter-version-not-supported");
    public static final String ICON_SWF_ONLY_PRESENTER_NOT_SUPPORTED = ENUM_ICON.add(1044, "presenter-only-swf-not-supported");
    public static final String ICON_SWF_ONLY_CAPTIVATE_NOT_SUPPORTED = ENUM_ICON.add(1045, "captivate-only-swf-not-supported");

    /**
     * Fixed negative sco ids kept as strings, unlike the long database ids that setURL and getURL
     * work from.
     */
    public static final String LICENSE_FILE_SCO_ID                  = "-9999";
    public static final String DEFAULT_MEETING_TEMPLATE_SCO_ID      = "-8888";
    public static final String DEFAULT_TRAINING_TEMPLATE_SCO_ID     = "-8887";
    public static final String DEFAULT_EVENT_TEMPLATE_SCO_ID        = "-8886";
    public static final String DEFAULT_BOUNTY_TEMPLATE_SCO_ID       = "-8885";
    public static final String DEFAULT_BOUNTY_LITE_TEMPLATE_SCO_ID  = "-8884";

    public static final String DEFAULT_VIRTUAL_CLASSROOM_TEMPLATE_SCO_ID    = "-8881";

    // Set of reserved keywords that may not be used as a sco URL
    private static final Set<String> URL_KEYWORDS = new HashSet<String>();

    /**
     * A path must be wrapped in slashes and start with a lowercase letter, followed by lowercase
     * letters, digits, underscores or hyphens. For example, /team-meeting/ matches, while /1/ and
     * /_a/ do not.
     */
    public static final String URL_VALID_REGEXP = "/[a-z][a-z0-9_-]*/";
    
    /**
     * The pattern is compiled once and shared. validateUrlFragment calls matches(), so the whole
     * string must fit the pattern, not just part of it.
     */
    public static final Pattern URL_PATTERN = Pattern.compile(URL_VALID_REGEXP);

    /**
     * Java runs static initializers in text order, so this block runs after fields, extra and
     * URL_KEYWORDS are created above. Moving any of those declarations below the block would leave
     * them null here.
     */
    static
    {
        // Registers the path field through setKey, in addition to the sco-id primary key.
        fields.setKey( URL );

        extra.add( FieldName.AF_SCO_TAG );
        extra.add( FieldName.AF_KEYWORDS );
        extra.add( FieldName.AF_MAX_SCORE );
        
        // Every entry has slashes at both ends, the same form validateUrlFragment produces before
        // it compares a path with this set.
        URL_KEYWORDS.add("/account/");
        URL_KEYWORDS.add("/admin/");
        URL_KEYWORDS.add("/administration/");
        URL_KEYWORDS.add("/api/");
        URL_KEYWORDS.add("/app/");
        URL_KEYWORDS.add("/archive/");
        URL_KEYWORDS.add("/breeze/");
        URL_KEYWORDS.add("/close/");
        URL_KEYWORDS.add("/com/");
        URL_KEYWORDS.add("/common/");
        URL_KEYWORDS.add("/console/");
        URL_KEYWORDS.add("/content/");
        URL_KEYWORDS.add("/course/");
        URL_KEYWORDS.add("/curriculum/");
        URL_KEYWORDS.add("/data/");
        URL_KEYWORDS.add("/default/");
        URL_KEYWORDS.add("/defaultEventTemplate/");
        URL_KEYWORDS.add("/defaultMeetingTemplate/");
        URL_KEYWORDS.add("/defaultTrainingTemplate/");
        URL_KEYWORDS.add("/download/");
        URL_KEYWORDS.add("/event/");
        URL_KEYWORDS.add("/fcs/");
        URL_KEYWORDS.add("/flash/");
        URL_KEYWORDS.add("/gateway/");
        URL_KEYWORDS.add("/go/");
        URL_KEYWORDS.add("/home/");
        URL_KEYWORDS.add("/hosted/");
        URL_KEYWORDS.add("/idle/");
        URL_KEYWORDS.add("/info/");
        URL_KEYWORDS.add("/input/");
        URL_KEYWORDS.add("/macromedia/");
        URL_KEYWORDS.add("/meeting/");
        URL_KEYWORDS.add("/metadata/");
        URL_KEYWORDS.add("/monitor/");
        URL_KEYWORDS.add("/open/");
        URL_KEYWORDS.add("/output/");
        URL_KEYWORDS.add("/presenter/");
        URL_KEYWORDS.add("/producer/");
        URL_KEYWORDS.add("/public/");
        URL_KEYWORDS.add("/publish/");
        URL_KEYWORDS.add("/report/");
        URL_KEYWORDS.add("/sco/");
        URL_KEYWORDS.add("/search/");
        URL_KEYWORDS.add("/seminar/");
        URL_KEYWORDS.add("/send/");
        URL_KEYWORDS.add("/service/");
        URL_KEYWORDS.add("/servlet/");
        URL_KEYWORDS.add("/soap/");
        URL_KEYWORDS.add("/source/");
        URL_KEYWORDS.add("/src/");
        URL_KEYWORDS.add("/stream/");
        URL_KEYWORDS.add("/system/");
        URL_KEYWORDS.add("/training/");
        URL_KEYWORDS.add("/user/");
        URL_KEYWORDS.add("/xml/");
        URL_KEYWORDS.add("/adobe/");
        URL_KEYWORDS.add("/pdf/");
        URL_KEYWORDS.add("/acrobat/");
        URL_KEYWORDS.add("/collaboration/");
        URL_KEYWORDS.add("/livecycle/");
        URL_KEYWORDS.add("/cs/");
        URL_KEYWORDS.add("/cs2/");
        URL_KEYWORDS.add("/photoshop/");
        URL_KEYWORDS.add("/connect/");
        URL_KEYWORDS.add("/builder/");
    }

    // Abstract/Override ----------------------------------------------------

    protected Fields getFields() { return fields; }
    /**
     * Like getFields, this returns one shared static object for every instance.
     */
    protected Dictionary.FieldEnums getExtraFields() { return extra; }

    public Sco() { }
    /**
     * Passes both a context and a row to the base class, unlike the row-only constructor below.
     */
    public Sco(Context ctx, Row row) { super(ctx, row); }
    public Sco(Row row) { super(row); }

    /**
     * Sets only the primary key; every other field stays unset.
     */
    public Sco( Id id ) throws StatusException
    {
        set( ID, id );
    }

    // Updates --------------------------------------------------------------

    protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
    {
        // The order check runs only when both dates are present, and a null end date is allowed. A
        // violation is added to es rather than thrown, so the checks after it still run.
        if ( contains( DATE_BEGIN ) && contains( DATE_END ) )
        {
            if ( getDate( DATE_END) != null 
                    && !getDate( DATE_BEGIN).before( getDate( DATE_END ) ) )
            {
                // The range error names the end date and carries the start date as text. Because
                // before() is strict, a start and an end at the same instant fail.
                es.add( new StatusException.Invalid.Range( DATE_END, 2, getString( DATE_BEGIN ), null ) );
            }
        }
        // Empty retry text is cleared to null instead of being parsed. A count of 0 or less throws
        // at once instead of being collected in es, so for example "0" fails and "1" passes.
        if ( contains( MAX_RETRIES ) && !isNull( MAX_RETRIES ) )
        {
            if ( getString( MAX_RETRIES ).length() == 0 )
            {
                setNull( MAX_RETRIES );
            }
            else if ( contains( MAX_RETRIES ) && getLong( MAX_RETRIES ) < 1 )
            {
                throw new StatusException.Invalid.Range( MAX_RETRIES, 1, "1", null );
            }
        }
        // The maximum score is an extra field. Empty text becomes null, and anything that is not a
        // whole number of zero or more throws a Format error: "-1" and "abc" fail, while "0"
        // passes.
        if ( contains( FieldName.AF_MAX_SCORE ) && !isNull( FieldName.AF_MAX_SCORE ) )
        {
            if ( getString( FieldName.AF_MAX_SCORE ).length() == 0)
            {
                setNull( FieldName.AF_MAX_SCORE );
            }
            else
            {
                try
                {
                    // parseLong also rejects a number beyond the long range; that case reaches the
                    // catch below and gets the same Format error.
                    long maxScoreNum = Long.parseLong( getString(FieldName.AF_MAX_SCORE));
                    if ( maxScoreNum < 0 )
                    {
                        throw new StatusException.Invalid
                            .Format( FieldName.AF_MAX_SCORE, 1 );
                    }
                }
                catch( NumberFormatException e )
                {
                    throw new StatusException.Invalid
                        .Format( FieldName.AF_MAX_SCORE, 1 );
                }
            }
        }
    }

    /**
     * Builds the path from the stored TYPE and the database id and stores it in URL, so ID must be
     * set before the call. The leading letter comes from the type: f for folder, l for link, r for
     * meeting, e for event and p for any other type.
     */
    public void setURL() throws Exception
    {
        String type = getString( TYPE );
        long id = getId( ID ).getDatabaseId();
        String uniqueUrl = constructUniqueUrl(id, type);
        String base = "";
        if ( TYPE_FOLDER.equals( type ) )
        {
            base = "f";
        }
        else if ( TYPE_LINK.equals(type)  )
        {
            base = "l";
        }
        else if ( TYPE_MEETING.equals(type)  )
        {
            base = "r";
        }
        else if ( TYPE_EVENT.equals(type)  )
        {
            base = "e";
        }
        else
        {
            base = "p";
        }
        set( URL, "/" + base + uniqueUrl + "/" );
    }

    /**
     * Create a URL for the given sco.
     * Without a prefix, meetings get "r" and everything else "p".
     * 
     * @param sco
     * @param type
     * @param urlPrefix
     * @throws Exception
     */
    public static String getURL(Id sco, String type, Character urlPrefix) throws Exception
    {
        // Unlike setURL, this gives folders, links and events a p as well, unless urlPrefix is
        // supplied. With a prefix of 'x' the result is "/x", then the unique part, then "/".
        long id = sco.getDatabaseId();
        String uniqueUrl = constructUniqueUrl(id, type);
        // Once the meeting check is done, the type parameter is reused to hold the one-letter
        // prefix.
        if (urlPrefix == null) {
            if ( TYPE_MEETING.equals( type ) )
            {
                type = "r";
            }
            else
            {
                type = "p";
            }
        } else {
            // Appending an empty string turns the Character into a one-letter String.
            type = urlPrefix + "";
        }

        return "/" + type + uniqueUrl + "/";
    }

    /**
     * Builds the unique part of a sco url: a random string when secure sco URLs are
     * configured, otherwise a base-36 scramble of the id.
     * 
     * @param id
     * @param type
     * @throws Exception
     */
    public static String constructUniqueUrl(long id, String type) throws Exception {
        // In secure mode the part is random, so two calls for the same id differ. Otherwise it
        // depends only on id, and the same id always yields the same text.
        String uniqueUrl = "";
        if ( ConfigProperty.secureScoURL )
        {
            uniqueUrl = TextUtil.generateRandomString(ConfigProperty.scoURLBaseLength);
        }
        else
        {
            // The sum has three parts: 58733*id mod 900 plus 100, a number from 100 to 999, times
            // 10^12; then id*100; then a value from 10 to 99 filling the last two places. For id
            // 1, 58733 mod 900 is 233, plus 100 gives 333; 58733*54322 mod 90 is 56, plus 10 gives
            // 66; the total is 333000000000166. Math.pow makes the sum a double before the cast
            // back to long.
            id = (long) ((58733L * id % 900 + 100) * Math.pow( 10, 12 ) + (id * 100) + (58733L * (54321 + id + id / 900) % 90 + 10));
            // Radix 36 writes the number with digits 0-9 and lowercase a-z. Behind a prefix
            // letter, this branch's result therefore fits URL_PATTERN's characters.
            uniqueUrl = Long.toString(id, 36);
        }

        return uniqueUrl;
    }

    /**
     * Url validation rules. Lowercases the fragment, wraps it in "/", rejects reserved
     * keywords and anything not matching URL_PATTERN.
     * @param urlFragment
     * @return the normalized fragment
     * @throws StatusException
     */
    public static String validateUrlFragment(String urlFragment) throws StatusException
    {
        // Null or empty input fails before lowercasing. A lone space passes this check but becomes
        // "/ /" and then fails the pattern.
        if ( urlFragment == null || urlFragment.length() == 0)
        {
            throw new StatusException.Invalid.Format( URL, 0 );
        }
        // toLowerCase without a Locale uses the default locale, so "ABC" becomes "abc" and finally
        // /abc/. Non-ASCII letters such as the é in "défense" survive this step and are rejected
        // by the pattern.
        urlFragment = urlFragment.toLowerCase();
        
        // Starts with "/"
        if (!urlFragment.startsWith("/"))
        {
            // Slashes are added only where missing, so abc, /abc and abc/ all normalize to /abc/.
            // The input "/" is left as it is and then fails the pattern.
            urlFragment = "/" + urlFragment; 
        }
        
        // ends with "/" 
        if (!urlFragment.endsWith("/"))
        {
            urlFragment = urlFragment + "/"; 
        }

        // reject reserved keywords
        for(String keyword : URL_KEYWORDS)
        {
            // Reserved paths are compared after normalizing, so go, /go and GO all become /go/ and
            // throw IllegalOperation rather than Format.
            if ( urlFragment.equals(keyword))
            {
                throw new StatusException.Invalid.IllegalOperation( URL, 0 );
            }
        }
        
        // Inner slashes, spaces, dots, percent signs and a leading digit or underscore all fail
        // here. For example, a/b/c becomes /a/b/c/ and is rejected.
        if (!URL_PATTERN.matcher(urlFragment).matches())
        {
            throw new StatusException.Invalid.Format( URL, 0 );
        }
        
        return urlFragment;
    }

    /**
     * Uses DATE_BEGIN for comparision.
     */
    public static Comparator<Row> comparatorByDateBegin()
    {
        // The comparator never throws to the sorter: an exception from getDate is logged, and the
        // pair then compares as equal because comparisonResult is still 0. Two rows with no start
        // date also compare equal.
        Comparator<Row> comparator = new Comparator<Row>(){
            @Override
            public int compare(Row row1, Row row2)
            {
                int comparisonResult = 0;
                try
                {
                    Date d1 = row1.getDate(Sco.DATE_BEGIN);
                    Date d2 = row2.getDate(Sco.DATE_BEGIN);
                    if (d1 == null && d2==null)
                    {
                        comparisonResult = 0;
                    }
                    else if (d1 != null && d2 != null)
                    {
                        // Both dates are present here; a row without a date sorts before a row
                        // with one.
                        comparisonResult = d1.compareTo(d2);
                    }
                    else if (d2 != null)
                    {
                        comparisonResult = -1;
                    }
                    else
                    {
                        comparisonResult = 1;
                    }
                }
                catch(Exception ex)
                {
                    logger.error(ex);
                }
                return comparisonResult;
            }
        };
        return comparator;
    }
    
    
    /**
     * Just a very simple test driver for the url Validation methods. 
     * @param args
     * @throws Exception 
     */
    public static void main(String args[]) throws Exception
    {
        // Each string goes through validateUrlFragment, and the loop prints either the normalized
        // result or the exception message; nothing is asserted.
        String[]
                goodUrls =
                new String[] {
                              "abc",
                              "ABC",
                              "abc123",
                              "a",
                              "z",
                              "team-meeting",
                              "team_meeting"
                };
        
        // Traced through validateUrlFragment, "_a" fails the pattern because its first character
        // is not a letter, "sco" hits the reserved set, and "" fails the empty check.
        String [] badUrls = new String[] {
                "1",
                "_",
                "_a",
                "go",
                "sco",
                "team's meeting",
                "file://abc",
                "two words",
                "d\u00E9fense",
                "",
                "/",
                "//",
                "/ /",
                " ",
                "word/word2",
                "a/b/c",
                "abc+(&",
                "file:abc+(&",
                "http://abc",
                "http://abc/def?abc=def&a=3",
                "file://abc/def?abc=def&a=3",
                "file://ab\u0411",
                "http://abc\u0411",
                "file://\t",
                "http://\t",
                "file://ABC123+!$",
                "http://ABC123+!$",
                "file:abc&*)-",
                "http:abc&*)-",
                "abc+def-xyz@abc.aya",
                "abc%",
                "abc%20def",
                "abc^def"
        };
        
        for ( String url : goodUrls)
        {
            try
            {
                System.out.println(url + " is valid url: "+ validateUrlFragment(url));
            }
            catch(Exception e)
            {
                System.out.println(url + " is not valid url. e=" + e.getMessage());
            }
        }
        
        // The two loops are identical, so a good path that fails, or a bad one that passes, shows
        // up only in the printed text.
        System.out.println("\n------------Now for the bad urls-------------\n");
        
        for(String url: badUrls)
        {
            try
            {
                System.out.println(url + " is valid url: "+ validateUrlFragment(url));
            }
            catch(Exception e)
            {
                System.out.println(url + " is not valid url. e=" + e.getMessage());
            }
        }
    }
}
