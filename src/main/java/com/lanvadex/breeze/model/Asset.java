/*
 * Describes the PPS_ASSETS record: storage path, byte and file counts, dates, a hidden
 * default-user-form column and a packed asset-info bit set. Static helpers read and write named
 * bit ranges inside that long according to the AssetInfoType layout. They also convert the packed
 * bits to and from an SWFFileInfo. toSwfFileInfo and applySwfFileInfo are inverses for the four
 * SWF fields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SwfFileParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Asset extends Info {
    private static final Logger logger = LogManager.getLogger(com.lanvadex.breeze.model.Asset.class);
    private static final Fields fields = new Fields("PPS_ASSETS");

    /**
     * Equals the mask of the PPT_PATCHED slot (bit 0, one bit) in AssetInfoType.
     */
    public static final long ASSET_INFO_PPT_PATCHED = 1;

    public static final String ID 			= fields.primaryKey("asset-id");
    public static final String PHYSICAL_PATH = fields.addString("physical-path",0,254);
    public static final String BYTE_COUNT 	= fields.addLong("byte-count");
    public static final String FILE_COUNT 		= fields.addLong("file-count");
    public static final String ASSET_INFO_BITSET = fields.addLong("asset-info-bitset");
    public static final String DATE_CREATE 	= fields.addCreated();
    public static final String DATE_END 	= fields.addDate("date-end");
    public static final String DEFAULT_USER_FORM_ASSET_ID_FIELD= fields.addLong("default-user-form-sco-id");

    public static final Enum ENUM_USER_FORM					= fields.addEnum(DEFAULT_USER_FORM_ASSET_ID_FIELD );
    /**
     * The enum gives the value -400000 the label default-user-form-asset-id on the
     * default-user-form column.
     */
    public static final String DEFAULT_USER_FORM_ASSET_ID	= ENUM_USER_FORM.add( -400000,"default-user-form-asset-id");

    public static final String NO_VERSION = "-V";

    static {
        // Marks the column HIDDEN after it has been registered. The block must stay below that
        // field's declaration so the lookup finds it.
        fields.fields.get(DEFAULT_USER_FORM_ASSET_ID_FIELD).special = Info.Field.HIDDEN;
    }

    @Override
    protected Fields getFields() {
        return fields;
    }

    public Asset() {
    }

    public Asset(Row row) {
        super(row);
    }

    public Asset(Id id) throws StatusException {
        set(ID,id);
    }

    @Override
    protected void validate(Context c, List<StatusException> es) throws StatusException.Invalid {
    }

    /**
     * Bit layout of asset-info-bitset: bits 0 to 3 are single flags and bits 4 to 8 hold the SWF
     * version, so versions range over 0 to 31.
     */
    public static enum AssetInfoType {
        PPT_PATCHED(0,1),
        AS3 (1,1),
        CAPTIVATE(2,1),
        FLASH_PAPER(3,1),
        SWF_VERSION(4,5),
        ;

        int bitIndex;
        int numBits;

        AssetInfoType(int bitIndex, int numBits) {
            this.bitIndex = bitIndex;
            this.numBits = numBits;
        }
    }

    /**
     * Builds a mask of numBits ones shifted to bitIndex, then shifts the masked value back down.
     * For SWF_VERSION the mask is 31<<4 = 496, so an input of 163 gives (163 & 496)>>>4 = 160>>>4
     * = 10. The mask is built with int arithmetic, so slots must stay within the low 31 bits.
     */
    public static long getAssetInfo(AssetInfoType type, long assetInfoVal) {
        int bitIndex = type.bitIndex;
        int numBits = type.numBits;

        long mask = ((1 << numBits) - 1) << bitIndex;
        return (assetInfoVal &mask)>>>bitIndex;
    }

    /**
     * Copies the low numBits bits of value into the slot one bit at a time, lowest first; higher
     * bits of value are dropped. Writing version 10 (binary 01010) into 0 sets bits 5 and 7,
     * giving 160.
     */
    public static long setAssetInfo(AssetInfoType type, long assetInfoVal, int value) {
        int bitIndex = type.bitIndex;
        int numBits = type.numBits;

        for (int i=0; i<numBits; i++) {
            int bitVal = value & 0x1;
            if (bitVal==0) {
                // Here + binds tighter than <<, so this is 1<<(bitIndex+i). The inverted int is
                // sign-extended to long, so bits above 31 in assetInfoVal are kept.
                assetInfoVal &= ~(1<<bitIndex+i);
            } else {
                assetInfoVal |= 1<<(bitIndex+i);
            }
            value>>>=1;
        }
        return assetInfoVal;
    }

    /**
     * Each single-bit flag is true only when its bit reads exactly 1.
     */
    public static SwfFileParser.SWFFileInfo toSwfFileInfo(long assetInfo) {
        int swfVersion = (int)getAssetInfo(AssetInfoType.SWF_VERSION, assetInfo);
        boolean as3 = getAssetInfo(AssetInfoType.AS3, assetInfo)==1;
        boolean captivate = getAssetInfo(AssetInfoType.CAPTIVATE, assetInfo)==1;
        boolean flashPaper = getAssetInfo(AssetInfoType.FLASH_PAPER, assetInfo)==1;

        return new SwfFileParser.SWFFileInfo(as3, captivate, flashPaper, swfVersion);
    }

    /**
     * Writes the AS3, FlashPaper, Captivate and version slots and leaves the PPT_PATCHED bit as it
     * was in assetInfo.
     */
    public static long applySwfFileInfo(SwfFileParser.SWFFileInfo swfFileInfo, long assetInfo) {
        assetInfo = setAssetInfo(AssetInfoType.AS3, assetInfo, swfFileInfo.isAs3() ? 1 : 0);
        assetInfo = setAssetInfo(AssetInfoType.FLASH_PAPER, assetInfo, swfFileInfo.isFlashPaper() ? 1 : 0);
        assetInfo = setAssetInfo(AssetInfoType.CAPTIVATE, assetInfo, swfFileInfo.isCaptivate() ? 1 : 0);
        assetInfo = setAssetInfo(AssetInfoType.SWF_VERSION, assetInfo, swfFileInfo.getVersion());

        return assetInfo;
    }
}
