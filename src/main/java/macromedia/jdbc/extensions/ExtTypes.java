package macromedia.jdbc.extensions;

public class ExtTypes {

    static final String footprint = "$Revision: #1 $";

    /**
     * For fixed length text fields.
     */
    public static final int NCHAR = -8;
    /**
     *  For variable length text fields.
     */
    public static final int NVARCHAR = -9;
    /**
     *  For variable length large text fields.
     */
    public static final int NCLOB = -10;
    
    /**
     * Overrides the default use of getString to get
     *  the ANSI bytes  before converting to decoded characters
     */
    public static final int BYTESFORCHAR        = 998;
    /**
     * Same as BYTESFORCHAR, for national character columns.
     */
    public static final int BYTESFORNCHAR        = 999;


}
