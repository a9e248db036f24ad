/*
 * Encodes one row of bound parameter values into a TDS request packet and sends it.
 * writeParamHeaders appends a parameter count and per-parameter metadata (status, user type, the
 * type token from writeParam, name). prepareParams converts each sent column of row into a
 * ParamValue slot with fetchValue, then appends the data with writeValue. sendEnd appends the done
 * token, sends the packet and reads the reply. All three passes skip columns whose paramIndexes
 * entry is -1, and writeParam and writeValue must pick matching layouts for each type code, TDS
 * version and unicode setting, because each value's layout has to fit the header sent for it.
 */
package macromedia.jdbc.sqlserver.tds;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.sqlserver.Processor;
import macromedia.jdbc.sqlserver.Request;
import macromedia.jdbc.sqlserverbase.BaseParameter;
import macromedia.jdbc.sqlserverbase.DateTimeValue;
import macromedia.jdbc.sqlserverbase.RowValues;
import macromedia.jdbc.sqlserverbase.Warnings;
import macromedia.sqlserverutil.ByteArrays;

/**
 * Extends TdsRequest, from which it uses packet, conn, request, writeHeader and processResponse.
 */
public final class ParameterWriter extends TdsRequest {

	private static String footprint = "$Revision: #2 $";
	/**
	 * Source of the values; fetchValue and writeValue both index it by column position i, and
	 * writeValue asks it about nulls rather than asking the slot.
	 */
	private RowValues row;
	/**
	 * Written with a short length after the header of the large binary and text codes when they
	 * are not sent in the 65535-length form.
	 */
	private String sqlText;
	/**
	 * Parameter descriptions in column order; type, length, scale, precision, collation and
	 * encoding decide both the header and the value layout.
	 */
	private macromedia.jdbc.sqlserver.SqlServerParameter[] columns;
	/**
	 * Parallel to columns; an entry of -1 means that column is not sent, and every pass skips it.
	 */
	private int[] paramIndexes;
	/**
	 * Receives warning 7027 when a value is cut to its declared length, and is handed to
	 * processResponse in sendEnd.
	 */
	private Warnings messages;
	/**
	 * One reusable holder per column, filled by fetchValue and read back by writeValue for the
	 * same i.
	 */
	private ParamValue slots[];
	/**
	 * When set, character columns are announced and sent as wide strings, and those over 4000
	 * characters switch to writePlpString.
	 */
	protected boolean unicode;

	/**
	 * Allocates one ParamValue per column up front, so neither fetchValue nor writeValue ever
	 * meets a null slot; slots, columns and paramIndexes share the same indexing.
	 */
	public ParameterWriter(TdsConnection _conn, Processor _processor,
			Request _request, RowValues _row, String _sqlText, macromedia.jdbc.sqlserver.SqlServerParameter[] _params, int[] _paramIndexes, Warnings _messages,
			boolean _unicode) throws SQLException {

		super(_conn, _processor, _request, 7);

		row = _row;
		sqlText = _sqlText;
		columns = _params;
		paramIndexes = _paramIndexes;
		messages = _messages;
		unicode = _unicode;

		slots = new ParamValue[columns.length];
		for (int i = 0; i < columns.length; i++)
			slots[i] = new ParamValue();
		return;
	}

	/**
	 * Ignores paramDesc and sends whatever has been appended to packet: it calls writeHeader,
	 * conn.startMessage(7), packet.send() and request.complete() in that order. Utility failures
	 * are turned into SQLExceptions by the connection's exception factory.
	 */
	@Override
	public void sendParams(macromedia.jdbc.sqlserver.ParameterDescriptions paramDesc)
		throws SQLException {

		try {

			writeHeader();
			super.conn.startMessage(7);
			packet.send();
			request.complete();

		} catch (macromedia.sqlserverutil.UtilException e) {

			throw super.conn.exceptions.wrap(e);

		}
		return;
	}

	/**
	 * The count comes first because it precedes the per-parameter entries; when nothing is sent,
	 * not even the token is appended. Example: paramIndexes {0, -1, 1} gives a count of 2 and
	 * entries for columns 0 and 2 only.
	 */
	public void writeParamHeaders() throws SQLException {

		try {

			// First count the number we actually need to send
			int params = 0;
			for (int i = 0; i < columns.length; i++)
				if (paramIndexes[i] != -1)
					params++;

			// Nothing to send
			if (params == 0)
				return;

			// TDS type
			packet.writeByte(129);

			// Number of parameters
			packet.writeShort(params);

			// For each column, write headers

			for (int i = 0; i < columns.length; i++) {

				// This skip must match the count above so the number of entries agrees with it;
				// the status field is two bytes below TDS version 3 and four bytes from version 3
				// on.
				if (paramIndexes[i] == -1)
					continue;

				// Status
				if (super.conn.getTdsVersion() < 3)
					packet.writeShort(0);
				else
					packet.writeInt(0);

				// User type
				packet.writeShort(columns[i].userType);

				// Type token and param length (written by writeParam)
				writeParam(columns[i]);

				// Param name
				packet.writeByte(((BaseParameter) columns[i]).name.length());
				// The single byte before the name holds its character count from String.length().
				packet.writeString(((BaseParameter) columns[i]).name);

			} // for each column

		} // try
		catch (macromedia.sqlserverutil.UtilException e) {
			throw super.conn.exceptions.wrap(e);
		}

	}

	/**
	 * Writes the type token and size fields for one parameter; writeParamHeaders writes status and
	 * user type before it and the name after it. Fixed-size numeric and time codes are announced
	 * under a companion token plus a one-byte length, and character codes become the -25 token
	 * when unicode is set. Codes with no case write nothing.
	 */
	final void writeParam(macromedia.jdbc.sqlserver.SqlServerParameter param)
		throws SQLException {

		try {

			int paramLen = param.length;

			switch (param.type) {

				case -91 :
					packet.writeByte(-91);
					packet.writeShort(paramLen);
					break;

				case -89 :
					// With unicode set, the declared character count is doubled into a byte count,
					// so 100 characters announce 200; above 4000 characters the length field is
					// -1, and writeValue then sends the text through writePlpString.
					if (unicode) {
						if (paramLen > 4000) {
							packet.writeByte(-25);
							packet.writeShort(-1);
							packet.writeBytes(param.collation);
							break;
						}
						packet.writeByte(-25);
						packet.writeShort(paramLen << 1);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(-89);
					packet.writeShort(paramLen);
					packet.writeBytes(param.collation);
					break;

				case -83 :
					packet.writeByte(-83);
					packet.writeShort(paramLen);
					break;

				case -81 :
					// Follows the same three-way choice as the -89 case above.
					if (unicode) {
						if (paramLen > 4000) {
							packet.writeByte(-25);
							packet.writeShort(-1);
							packet.writeBytes(param.collation);
							break;
						}
						packet.writeByte(-25);
						packet.writeShort(paramLen << 1);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(-81);
					packet.writeShort(paramLen);
					packet.writeBytes(param.collation);
					break;

				case -25 :
					packet.writeByte(-25);
					packet.writeShort(paramLen);
					packet.writeBytes(param.collation);
					break;

				case -17 :
					packet.writeByte(-17);
					packet.writeShort(paramLen);
					packet.writeBytes(param.collation);
					break;

				// Always announced with a -1 length, followed by an int 0 and a byte 0 in the
				// position where the other -25 headers put param.collation; writeValue sends these
				// values with writePlpString.
				case -15 :
					packet.writeByte(-25);
					packet.writeShort(-1);
					packet.writeInt(0);
					packet.writeByte(0);
					break;

				case 34 :
					// A declared length of exactly 65535 selects the -91 header with length -1;
					// any other length writes token 34, a four-byte length, then sqlText and its
					// length. writeValue picks its layout from param.plp, which has to agree with
					// this choice.
					if (paramLen == 65535) {
						packet.writeByte(-91);
						packet.writeShort(-1);
						break;
					}
					packet.writeByte(34);
					packet.writeInt(paramLen);
					packet.writeShort(sqlText.length());
					packet.writeString(sqlText);
					break;

				case 35 :
					// Four layouts result: unicode or not, crossed with whether paramLen is 65535;
					// only the forms with other lengths carry sqlText.
					if (unicode) {
						if (paramLen == 65535) {
							packet.writeByte(-25);
							packet.writeShort(-1);
							packet.writeBytes(param.collation);
							break;
						}
						packet.writeByte(99);
						packet.writeInt(paramLen);
						packet.writeBytes(param.collation);
						packet.writeShort(sqlText.length());
						packet.writeString(sqlText);
						break;
					}
					if (paramLen == 65535) {
						packet.writeByte(-89);
						packet.writeShort(-1);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(35);
					packet.writeInt(paramLen);
					packet.writeBytes(param.collation);
					packet.writeShort(sqlText.length());
					packet.writeString(sqlText);
					break;

				// Announced as an 8000-byte -89 column with the connection's collation rather than
				// param.collation; the value itself is a string from getString.
				case 36 :
					packet.writeByte(-89);
					packet.writeShort(8000);
					packet.writeBytes(super.conn.getCollation());
					break;

				case 38 :
					packet.writeByte(38);
					packet.writeByte(paramLen);
					break;

				case 40 :
					// Above version 3 these codes keep their own token; at version 3 or below they
					// are announced as -25 strings, and fetchValue and writeValue switch to text
					// at the same threshold.
					if (super.conn.getTdsVersion() <= 3) {
						packet.writeByte(-25);
						packet.writeShort(paramLen);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(40);
					break;

				case 41 :
					if (super.conn.getTdsVersion() <= 3) {
						packet.writeByte(-25);
						packet.writeShort(paramLen);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(41);
					// The fixed scale of 7 matches the scale fetchValue passes to TemporalEncoder
					// for this code.
					packet.writeByte(7);
					break;

				case 42 :
					if (super.conn.getTdsVersion() <= 3) {
						packet.writeByte(-25);
						packet.writeShort(paramLen);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(42);
					packet.writeByte(7);
					break;

				case 43 :
					if (super.conn.getTdsVersion() <= 3) {
						packet.writeByte(-25);
						packet.writeShort(paramLen);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(43);
					packet.writeByte(7);
					break;

				// Codes 48, 52, 56 and 127 all go out as token 38 with sizes 1, 2, 4 and 8;
				// writeValue repeats that size in front of each non-null value.
				case 48 :
					packet.writeByte(38);
					packet.writeByte(1);
					break;

				case 50 :
					packet.writeByte(104);
					packet.writeByte(1);
					break;

				case 52 :
					packet.writeByte(38);
					packet.writeByte(2);
					break;

				case 56 :
					packet.writeByte(38);
					packet.writeByte(4);
					break;

				// Codes 58 to 62 and 122 map to tokens 111, 109 and 110 with an explicit size,
				// matching the length byte and the layouts writeValue writes for them.
				case 58 :
					packet.writeByte(111);
					packet.writeByte(4);
					break;

				case 59 :
					packet.writeByte(109);
					packet.writeByte(4);
					break;

				case 60 :
					packet.writeByte(110);
					packet.writeByte(8);
					break;

				case 61 :
					packet.writeByte(111);
					packet.writeByte(8);
					break;

				case 62 :
					packet.writeByte(109);
					packet.writeByte(8);
					break;

				case 98 :
					packet.writeByte(-89);
					packet.writeShort(8000);
					packet.writeBytes(super.conn.getCollation());
					break;

				case 99 :
					if (paramLen == 65535) {
						packet.writeByte(-25);
						packet.writeShort(-1);
						packet.writeBytes(param.collation);
						break;
					}
					packet.writeByte(99);
					packet.writeInt(paramLen);
					packet.writeBytes(param.collation);
					packet.writeShort(sqlText.length());
					packet.writeString(sqlText);
					break;

				case 104 :
					packet.writeByte(104);
					packet.writeByte(paramLen);
					break;

				// Both 106 and 108 go out as 108 with length, precision and scale; this scale is
				// the one fetchValue shifts the decimal point by.
				case 106 :
				case 108 :
					packet.writeByte(108);
					packet.writeByte(paramLen);
					packet.writeByte(((BaseParameter) param).precision);
					packet.writeByte(((BaseParameter) param).scale);
					break;

				case 109 :
					packet.writeByte(109);
					packet.writeByte(paramLen);
					break;

				case 110 :
					packet.writeByte(110);
					packet.writeByte(paramLen);
					break;

				case 111 :
					packet.writeByte(111);
					packet.writeByte(paramLen);
					break;

				case 122 :
					packet.writeByte(110);
					packet.writeByte(4);
					break;

				case 127 :
					packet.writeByte(38);
					packet.writeByte(8);
					break;

				// An unlisted code writes no token, so that parameter's entry holds only status,
				// user type and name.
				default :
					break;

			} // switch(...)
		} // try
		catch (macromedia.sqlserverutil.UtilException e) {
			throw super.conn.exceptions.wrap(e);
		}
		return;

	} // writeParam()

	/**
	 * Converts every sent column before writing anything, so conversion errors such as 6104 or
	 * 7013 surface before the row token is appended. The values are then written in column order,
	 * the same order writeParamHeaders used for the entries.
	 */
	public void prepareParams() throws SQLException {

		try {

			// Fetch all of the column values and make them into Param values

			int i;
			for (i = 0; i < columns.length; i++) {

				if (paramIndexes[i] == -1)
					continue;

				fetchValue(i, slots[i]);

			}

			// Now write the actual data

			// TDS type
			packet.writeByte(209);

			// For each column, write actual data

			for (i = 0; i < columns.length; i++) {

				if (paramIndexes[i] == -1)
					continue;

				writeValue(i);

			} // for each column

		} // try
		catch (macromedia.sqlserverutil.UtilException e) {
			throw super.conn.exceptions.wrap(e);
		}

		return;
	}

	/**
	 * Reads column i from row and stores a form writeValue can send directly: boxed numbers,
	 * strings, pre-encoded byte arrays, or the short[] and int[] pairs from TemporalEncoder. A
	 * null column leaves the slot untouched, so it may still hold an earlier value, which is why
	 * writeValue tests row.isNull and never the slot. Truncating branches record warning 7027 with
	 * the column index instead of failing.
	 */
	private final void fetchValue(int i, ParamValue paramVal) throws SQLException {

		macromedia.jdbc.sqlserver.SqlServerParameter param = columns[i];

		int paramLen = param.length;

		switch (param.type) {

			case -91 :
			case -83 :

				// An over-long array is not copied; only length is reduced, and writeValue sends
				// the first length bytes. Example: 10 bytes with paramLen 8 sends 8 bytes and adds
				// the warning.
				if (!row.isNull(i)) {

					byte[] val = row.getBytes(i);
					int len = val.length;
					if (len > paramLen) {
						len = paramLen;
						String[] msgArgs = new String[1];
						msgArgs[0] = String.valueOf(i);
						messages.add(7027, msgArgs);
					}
					paramVal.length = len;
					paramVal.value = val;
				}

				break;

			case -89 :
			case -81 :

				// Here paramLen counts characters, so a longer string is cut to paramLen
				// characters.
				if (!row.isNull(i)) {
					String sVal = row.getString(i);
					if (sVal.length() > paramLen) {
						sVal = sVal.substring(0, paramLen);
						String[] msgArgs = new String[1];
						msgArgs[0] = String.valueOf(i);
						messages.add(7027, msgArgs);
					}
					paramVal.value = sVal;
				}
				break;

			case -25 :
			case -17 :

				// For these codes paramLen counts bytes, two per character, so paramLen 20 keeps
				// at most 10 characters.
				if (!row.isNull(i)) {
					String val = row.getString(i);
					if (val.length() > (paramLen / 2)) {
						val = val.substring(0, paramLen / 2);
						String[] msgArgs = new String[1];
						msgArgs[0] = String.valueOf(i);
						messages.add(7027, msgArgs);
					}
					paramVal.value = val;
				}

				break;

			case -15 :

				if (!row.isNull(i)) {
					paramVal.value = row.getString(i);
				}
				break;

			case 34 :

				if (!row.isNull(i)) {
					paramVal.value = row.getBytes(i);
				}
				break;

			case 35 :
			case 99 :

				if (!row.isNull(i)) {
					paramVal.value = row.getString(i);
				}
				break;

			case 36 :

				if (!row.isNull(i)) {
					paramVal.value = row.getString(i);
				}
				break;

			case 38 :
			case 48 :
			case 52 :
			case 56 :
			case 127 :

				if (!row.isNull(i)) {

					// The JDBC type, not the TDS code, picks the Java box, and writeValue casts by
					// the same switch. TINYINT must lie in 0..255, so -1 or 256 raises 6104.
					switch (((BaseParameter) param).jdbcType) {

						case Types.TINYINT : {
							short sVal = row.getShort(i);
							if ((sVal < 0) || (sVal > 255))
								throw super.conn.exceptions.create(6104);
							paramVal.value = new Short(sVal);
							break;
						}
						case Types.SMALLINT : {
							short sVal = row.getShort(i);
							paramVal.value = new Short(sVal);
							break;
						}
						case Types.INTEGER : {
							int iVal = row.getInt(i);
							paramVal.value = new Integer(iVal);
							break;
						}
						case Types.BIGINT : {
							long lVal = row.getLong(i);
							paramVal.value = new Long(lVal);
							break;
						}
						default :
							break;
					}
				}
				break;

			case 40 :

				if (row.isNull(i))
					break;

				// Above version 3 the date is encoded into three bytes; otherwise it becomes
				// java.sql.Date text, whose constructor counts years from 1900, hence the
				// subtraction, matching the -25 header writeParam chose.
				if (super.conn.getTdsVersion() > 3) {
					DateTimeValue aDate = row.getDateTime(i);
					byte[] dateVal = new byte[3];
					TemporalEncoder.encodeDate(aDate, false, dateVal);
					paramVal.value = dateVal;
				}
				else {
					DateTimeValue aDate = row.getDateTime(i);
					Date dVal = new Date(aDate.getYear() - 1900, aDate.getMonth(), aDate.getDay());
					paramVal.value = dVal.toString();
				}
				break;

			case 41 :

				if (row.isNull(i))
					break;

				if (super.conn.getTdsVersion() > 3) {
					DateTimeValue dt = row.getDateTime(i);
					int scale = 7;	// max scale for time stamp
					// The byte size that TimeLength.bytesForScale gives for this scale is also
					// stored in paramVal.length, which writeValue sends as the value's length
					// byte.
					int len = TimeLength.bytesForScale[scale];
					byte[] timeVal = new byte[len];
					TemporalEncoder.encodeTime(dt, scale, len, false, timeVal);
					paramVal.length = len;
					paramVal.value = timeVal;
				}
				else {
					// Keeps the text from the first space onward, dropping what precedes it; the
					// leading space stays in the sent string.
					String sVal = row.getDateTime(i).toString();
					sVal = sVal.substring(sVal.indexOf(' '));
					paramVal.value = sVal;
				}
				break;

			case 42 :

				if (row.isNull(i))
					break;

				if (super.conn.getTdsVersion() > 3) {
					DateTimeValue timestamp = row.getDateTime(i);
					int scale = 7;	// max scale for time stamp
					// The buffer is three bytes longer than the time-only value of the same scale.
					int len = 3 + TimeLength.bytesForScale[scale];
					byte[] dateTimeVal = new byte[len];
					TemporalEncoder.encodeDateTime2(timestamp, scale, len, dateTimeVal);
					paramVal.length = len;
					paramVal.value = dateTimeVal;
				}
				else {
					paramVal.value = row.getDateTime(i).toString();
				}
				break;

			case 43 :

				if (row.isNull(i))
					break;

				if (super.conn.getTdsVersion() > 3) {
					// The value is parsed from the trimmed string form, not from getDateTime, into
					// a buffer five bytes longer than the time-only size.
					String sVal = row.getString(i).trim();
					int scale = 7; // max scale for time stamp
					int len = 5 + TimeLength.bytesForScale[scale];
					byte[] dateTimeOffsetVal = new byte[len];

					TemporalEncoder.encodeDateTimeOffset(sVal, scale, len, dateTimeOffsetVal);
					paramVal.length = len;
					paramVal.value = dateTimeOffsetVal;
				} else {

					row.getDateTime(i);
					paramVal.value = row.getString(i);

				}
				break;

			case 50 :
			case 104 :

				if (!row.isNull(i)) {
					boolean v = row.getBoolean(i);
					paramVal.value = new Boolean(v);
				}
				break;

			case 58 :

				if (!row.isNull(i)) {
					// writeValue casts this result to short[] and sends vals[0] then vals[1].
					paramVal.value = TemporalEncoder.toSmallDateTime(row.getDateTime(i));
				}
				break;

			case 59 :

				if (!row.isNull(i)) {
					float v = row.getFloat(i);
					paramVal.value = new Float(v);
				}
				break;

			// Money is sent as a scaled integer. Example: 12.3456 with scale 4 becomes 123456. The
			// bytes are reversed to least-significant first, and writeValue then sends the upper
			// four bytes before the lower four. The array is always eight bytes, sign-extended.
			case 60 :

				if (!row.isNull(i)) {
					long longValue = row.getBigDecimal(i).movePointRight(((BaseParameter) param).scale).toBigInteger().longValue();
					byte[] val = new byte[8];
					for (int b = 0; b < 8; b++)
						val[b] = (byte) (int) (longValue >>> (56 - 8 * b));
					ByteArrays.reverse(val);
					paramVal.value = val;
				}
				break;

			case 61 :

				if (!row.isNull(i)) {
					// writeValue casts this result to int[] and sends vals[0] then vals[1].
					paramVal.value = TemporalEncoder.toDateTime(row.getDateTime(i));
				}
				break;

			case 62 :

				if (!row.isNull(i)) {
					double v = row.getDouble(i);
					paramVal.value = new Double(v);
				}
				break;

			case 98 :

				if (!row.isNull(i)) {
					paramVal.value = row.getString(i);
				}
				break;

			case 106 :
			case 108 :

				if (!row.isNull(i)) {

					// Works on the absolute value and sends the sign separately: 1 for zero or
					// positive, 0 for negative. Example: -12.345 with scale 2 has more digits than
					// the scale, so it is rounded half-up to 12.35 and shifted to 1235, bytes 04
					// D3, reversed to D3 04 and zero-padded to 16 bytes with sign 0. With scale 4
					// it would shift without rounding to 123450.
					BigDecimal x = row.getBigDecimal(i);
					BigDecimal w = x.abs();
					BigDecimal z;

					if (((BaseParameter) param).scale >= w.scale())
						z = w.movePointRight(((BaseParameter) param).scale);
					else
						z = w.setScale(((BaseParameter) param).scale, BigDecimal.ROUND_HALF_UP).movePointRight(((BaseParameter) param).scale);

					byte[] val = z.toBigInteger().toByteArray();

					ByteArrays.reverse(val);

					// toByteArray may add a leading zero byte for the sign bit, which also counts
					// toward the 16-byte limit; anything longer raises 7013 with the original
					// value as its argument.
					if (val.length > 16) {
						String[] msgArgs = {x.toString()};
						throw super.conn.exceptions.createWithArgs(7013, msgArgs);
					}
					byte[] strVal = ByteArrays.filled(16, 0); // Initialise to zeroes

					System.arraycopy(val, 0, strVal, 0, val.length);

					paramVal.sign = (x.signum() == -1) ? 0 : 1;
					paramVal.value = strVal;
				}
				break;

			case 109 :

				if (!row.isNull(i)) {
					// Only sizes 4 and 8 are handled; the size picks float or double, and
					// writeValue casts by the same size.
					switch (paramLen) {
						case 4 : {
							float v = row.getFloat(i);
							paramVal.value = new Float(v);
							break;
						}
						case 8 : {
							double v = row.getDouble(i);
							paramVal.value = new Double(v);
							break;
						}
						default :
							break;
					}
				}
				break;

			case 110 :

				if (!row.isNull(i)) {
					BigDecimal x = row.getBigDecimal(i);
					// Size 4 sends the scaled value as an int; size 8 builds the same
					// low-byte-first eight-byte layout as code 60. Example: 1.5 with scale 4
					// shifts to 15000, 0x3A98, so val holds 98 3A 00 00 00 00 00 00 and writeValue
					// sends 00 00 00 00 98 3A 00 00.
					switch (paramLen) {
						case 4 : {
							// intValue drops digits beyond the scale and keeps only the low 32
							// bits, so 1.23456 at scale 4 becomes 12345.
							int intValue = x.movePointRight(((BaseParameter) param).scale).intValue();
							paramVal.value = new Integer(intValue);
							break;
						}
						case 8 : {
							long longValue = x.movePointRight(((BaseParameter) param).scale).toBigInteger().longValue();
							byte[] val = new byte[8];
							val[0] = (byte) (int) (longValue >>> 56);
							val[1] = (byte) (int) (longValue >>> 48);
							val[2] = (byte) (int) (longValue >>> 40);
							val[3] = (byte) (int) (longValue >>> 32);
							val[4] = (byte) (int) (longValue >>> 24);
							val[5] = (byte) (int) (longValue >>> 16);
							val[6] = (byte) (int) (longValue >>> 8);
							val[7] = (byte) (int) longValue;
							ByteArrays.reverse(val);
							paramVal.value = val;
							break;
						}
						default :
							break;
					}
				}
				break;

			case 111 :

				if (!row.isNull(i)) {
					DateTimeValue dt = row.getDateTime(i);
					// Size 4 stores the short pair from toSmallDateTime and size 8 the int pair
					// from toDateTime, matching writeValue's casts for the same sizes.
					switch (paramLen) {
						case 4 :
							paramVal.value = TemporalEncoder.toSmallDateTime(dt);
							break;
						case 8 :
							paramVal.value = TemporalEncoder.toDateTime(dt);
							break;
						default :
							break;
					}
				}
				break;

			case 122 :

				if (!row.isNull(i)) {
					// Scaled as in the size-4 branch of code 110 and sent as an int.
					int intValue = row.getBigDecimal(i).movePointRight(((BaseParameter) param).scale).intValue();
					paramVal.value = new Integer(intValue);
				}
				break;

			default :
				break;
		}
	}

	/**
	 * Appends column i's value from its slot. Each case first checks row.isNull and writes its
	 * layout's null marker: a short -1 for short-length forms, a long -1 for writePlpString and
	 * writePlpBytes forms, or a zero length byte for one-byte-length forms. Otherwise it writes
	 * the length field and data in the form writeParam announced.
	 */
	private final void writeValue(int i) throws SQLException {

		try {

			macromedia.jdbc.sqlserver.SqlServerParameter param = columns[i];
			int paramLen = param.length;
			ParamValue paramVal = slots[i];

			switch (param.type) {

				case -91 :
				case -83 : {
					if (row.isNull(i)) {
						packet.writeShort(-1);
						break;
					}

					byte[] val = (byte[]) paramVal.value;
					int len = paramVal.length;

					// paramVal.length, not the array length, bounds what is sent, which carries
					// out the truncation fetchValue decided.
					packet.writeShort(len);
					packet.writeByteRange(val, 0, len);
					break;
				}

				case -89 :
				case -81 : {

					// Must use the same test as writeParam's unicode branch, since for over 4000
					// characters that header announced a -1 length.
					if (unicode && (param.length > 4000)) {

						if (row.isNull(i)) {
							packet.writeLong(-1L);
						}
						else {
							String value2 = (String) paramVal.value;
							packet.writePlpString(value2, value2.length(), true);
						}

						break;
					}

					if (row.isNull(i)) {
						packet.writeShort(-1);
						break;
					}

					String value = (String) paramVal.value;
					if (unicode)
						packet.writeUnicodeString(value);
					else {
						// The encoding is switched for this one string and set back to
						// conn.codePage afterwards, so later writes in the packet use the
						// connection code page again.
						if (param.charEncoding != null) {
							packet.encoding = param.charEncoding;
						}
						else
						{
							packet.encoding = super.conn.paramCodePage;
						}
						packet.writeEncodedString(value);
						packet.encoding = super.conn.codePage;// codepage;
					}
					break;
				}

				case -25 :
				case -17 : {
					if (row.isNull(i)) {
						packet.writeShort(-1);
						break;
					}

					String value0 = (String) paramVal.value;
					packet.writeUnicodeString(value0);
					break;
				}

				case -15 : {
					if (row.isNull(i)) {
						packet.writeLong(-1L);
						break;
					}

					String value1 = (String) paramVal.value;
					packet.writePlpString(value1, value1.length(), true);
					break;
				}

				case 34 : {
					// param.plp chooses the form: writePlpBytes with a long -1 for null, or else
					// the byte 16, 24 zero bytes, an int length and the bytes, with a single zero
					// byte for null.
					if (param.plp) {
						if (row.isNull(i)) {
							packet.writeLong(-1L);
						}
						else {
							byte b[] = (byte[]) paramVal.value;
							packet.writePlpBytes(b, b.length, false);
						}
						break;
					}

					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}

					packet.writeByte(16);
					for (int j = 0; j < 24; j++)
						packet.writeByte(0);

					byte[] blobValue = (byte[]) paramVal.value;
					packet.writeInt(blobValue.length);
					packet.writeBytes(blobValue);
					break;
				}

				case 35 : {
					if (param.plp) {
						if (row.isNull(i)) {
							packet.writeLong(-1L);
							break;
						}
						String value4 = (String) paramVal.value;
						// unicode text goes through writePlpString as is; otherwise the encoding
						// is switched and restored as in the -89 case.
						if (unicode) {
							packet.writePlpString(value4, value4.length(), true);
							break;
						}
						if (param.charEncoding != null) {
							packet.encoding = param.charEncoding;
						}
						else
						{
							packet.encoding = super.conn.paramCodePage;
						}
						packet.writePlpString(value4, value4.length(), true);
						packet.encoding = super.conn.codePage;// codepage;
						break;
					}

					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}

					packet.writeByte(16);
					for (int j = 0; j < 24; j++)
						packet.writeByte(0);

					String blobValue = (String) paramVal.value;
					if (unicode) {
						packet.writeUnicodeText(blobValue);
						break;
					}
					if (param.charEncoding != null) {
						packet.encoding = param.charEncoding;
					}
					else
					{
						packet.encoding = super.conn.paramCodePage;
					}
					packet.writeEncodedText(blobValue);
					packet.encoding = super.conn.codePage;// codepage;
					break;
				}

				case 36 : {

					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}

					String value3 = (String) paramVal.value;
					if (param.charEncoding != null) {
						packet.encoding = param.charEncoding;
					}
					else
					{
						packet.encoding = super.conn.paramCodePage;
					}
					packet.writeEncodedString(value3);
					packet.encoding = super.conn.codePage;// codepage;
					break;
				}

				case 38 :
				case 48 :
				case 52 :
				case 56 :
				case 127 :
					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}

					// The casts follow the boxes fetchValue chose for each JDBC type, and the
					// leading byte repeats the 1, 2, 4 or 8 size from the header.
					switch (((BaseParameter) param).jdbcType) {

						case Types.TINYINT : {
							short v = ((Short) paramVal.value).shortValue();
							packet.writeByte(1);
							packet.writeByte(v);
							break;
						}
						case Types.SMALLINT : {
							short v = ((Short) paramVal.value).shortValue();
							packet.writeByte(2);
							packet.writeShort(v);
							break;
						}
						case Types.INTEGER : {
							int v = row.getInt(i);
							packet.writeByte(4);
							packet.writeInt(v);
							break;
						}
						case Types.BIGINT : {
							long v = ((Long) paramVal.value).longValue();
							packet.writeByte(8);
							packet.writeLong(v);
							break;
						}
						default :
							break;
					}
					break;

				case 40 :
					// The version test mirrors fetchValue: above version 3, bytes behind a length
					// byte; otherwise a wide string, with a short -1 for null.
					if (super.conn.getTdsVersion() > 3) {
						if (row.isNull(i)) {
							packet.writeByte(0);
						}
						else {
							byte aDate[] = (byte[]) paramVal.value;
							packet.writeByte(3);
							packet.writeBytes(aDate);
						}
					}
					else {
						if (row.isNull(i)) {
							packet.writeShort(-1);
						}
						else {
							String dVal = (String) paramVal.value;
							packet.writeUnicodeString(dVal);
						}
					}
					break;

				case 41 :
					if (super.conn.getTdsVersion() > 3) {
						if (row.isNull(i)) {
							packet.writeByte(0);
						}
						else {
							int len = paramVal.length;
							byte timeVal[] = (byte[]) paramVal.value;
							// The length byte is the size fetchValue stored, taken from
							// TimeLength.bytesForScale at scale 7.
							packet.writeByte(len);
							packet.writeBytes(timeVal);
						}
					}
					else {
						if (row.isNull(i)) {
							packet.writeShort(-1);
						}
						else {
							String sVal = (String) paramVal.value;
							packet.writeUnicodeString(sVal);
						}
					}

					break;

				case 42 :
					if (super.conn.getTdsVersion() > 3) {
						if (row.isNull(i)) {
							packet.writeByte(0);
						} else {
							int len = paramVal.length;
							byte dateTimeVal[] = (byte[]) paramVal.value;
							packet.writeByte(len);
							packet.writeBytes(dateTimeVal);
						}
					} else {
						if (row.isNull(i)) {
							packet.writeShort(-1);
						} else {
							String dateTimeVal = (String) paramVal.value;
							packet.writeUnicodeString(dateTimeVal);
						}
					}
					break;

				case 43 :
					if (super.conn.getTdsVersion() > 3) {
						if (row.isNull(i)) {
							packet.writeByte(0);
						} else {
							int len = paramVal.length;
							byte dateTimeOffsetVal[] = (byte[]) paramVal.value;
							packet.writeByte(len);
							packet.writeBytes(dateTimeOffsetVal);
						}
					} else {
						if (row.isNull(i)) {
							packet.writeShort(-1);
						} else {
							String dateTimeOffsetVal = (String) paramVal.value;
							packet.writeUnicodeString(dateTimeOffsetVal);
						}
					}
					break;

				case 50 :
				case 104 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						boolean v = ((Boolean) paramVal.value).booleanValue();
						packet.writeByte(1);
						packet.writeByte(v ? 1 : 0);
					}
					break;

				case 58 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						short vals[] = (short[]) paramVal.value;
						packet.writeByte(4);
						packet.writeShort(vals[0]);
						packet.writeShort(vals[1]);
					}
					break;

				case 59 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						packet.writeByte(4);
						float v = ((Float) paramVal.value).floatValue();
						packet.writeFloat(v);
					}
					break;

				case 60 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						byte vala[] = (byte[]) paramVal.value;
						packet.writeByte(paramLen);
						// Money: high-order half first
						packet.writeByteRange(vala, 4, 4);
						packet.writeByteRange(vala, 0, 4);
					}
					break;

				case 61 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						int vals[] = (int[]) paramVal.value;
						packet.writeByte(8);
						packet.writeInt(vals[0]);
						packet.writeInt(vals[1]);
					}
					break;

				case 62 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						packet.writeByte(8);
						double v = ((Double) paramVal.value).doubleValue();
						packet.writeDouble(v);
					}
					break;

				case 98 : {

					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}

					String guidValue = (String) paramVal.value;
					if (param.charEncoding != null) {
						packet.encoding = param.charEncoding;
					}
					else
					{
						packet.encoding = super.conn.paramCodePage;
					}
					packet.writeEncodedString(guidValue);
					packet.encoding = super.conn.codePage;// codepage;

					break;
				}

				case 99 : {
					if (param.plp) {
						if (row.isNull(i)) {
							packet.writeLong(-1L);
						}
						else {
							String value4 = (String) paramVal.value;
							packet.writePlpString(value4, value4.length(), true);
						}
						break;
					}

					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}

					packet.writeByte(16);
					for (int j = 0; j < 24; j++)
						packet.writeByte(0);

					String blobValue = (String) paramVal.value;
					packet.writeUnicodeText(blobValue);
					break;
				}

				case 106 :
				case 108 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						packet.writeByte(paramLen);
						// The sign byte precedes the 16-byte magnitude built by fetchValue; the
						// length byte is paramLen.
						packet.writeByte(paramVal.sign);
						packet.writeBytes((byte[]) paramVal.value);
					}
					break;

				case 109 :
					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}
					packet.writeByte(paramLen);
					switch (paramLen) {
						case 4 : {
							float v = ((Float) paramVal.value).floatValue();
							packet.writeFloat(v);
							break;
						}
						case 8 : {
							double v = ((Double) paramVal.value).doubleValue();
							packet.writeDouble(v);
							break;
						}
						default :
							break;
					}
					break;

				case 110 :
					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}
					switch (paramLen) {
						case 4 : {
							int v = ((Integer) paramVal.value).intValue();
							packet.writeByte(paramLen);
							packet.writeInt(v);
							break;
						}
						case 8 : {
							byte vala[] = (byte[]) paramVal.value;
							packet.writeByte(paramLen);
							// Same high-half-first order as the money case.
							packet.writeByteRange(vala, 4, 4);
							packet.writeByteRange(vala, 0, 4);
							break;
						}
						default :
							break;
					}
					break;

				case 111 :
					if (row.isNull(i)) {
						packet.writeByte(0);
						break;
					}
					packet.writeByte(paramLen);
					// Sizes match fetchValue: 4 reads a short pair, 8 an int pair.
					switch (paramLen) {
						case 4 : {
							short vals[] = (short[]) paramVal.value;
							packet.writeShort(vals[0]);
							packet.writeShort(vals[1]);
							break;
						}
						case 8 : {
							int vals[] = (int[]) paramVal.value;
							packet.writeInt(vals[0]);
							packet.writeInt(vals[1]);
							break;
						}
						default :
							break;
					}
					break;

				case 122 :
					if (row.isNull(i)) {
						packet.writeByte(0);
					}
					else {
						int v = ((Integer) paramVal.value).intValue();
						packet.writeByte(paramLen);
						packet.writeInt(v);
					}
					break;

				default :
					break;

			} // switch(...)
		} // try
		catch (macromedia.sqlserverutil.UtilException e) {
			throw super.conn.exceptions.wrap(e);
		}
		return;

	}

	/**
	 * Finishes the request: appends the done token with two zero ints, sends the packet through
	 * sendParams, then reads the server reply with processResponse(5, messages), passing the same
	 * warnings along.
	 */
	public void sendEnd() throws SQLException {

		try {

			// Send TDS_DONE
			packet.writeByte(253);
			packet.writeInt(0);
			packet.writeInt(0);

			sendParams(null);
			processResponse(5, messages);

		} catch (macromedia.sqlserverutil.UtilException e) {
			throw super.conn.exceptions.wrap(e);
		}
		return;

	}

	/**
	 * Per-column holder. value's runtime type depends on the column's code and is cast back in
	 * writeValue; length is set only by the binary and temporal byte branches, and sign only by
	 * the decimal branch.
	 */
	private final class ParamValue {
		Object value;
		int length;
		int sign;
	}

} // class ParameterWriter
