/*
 * Plain holder for one row of the sound table, with getters and setters named after its columns.
 * SoundDbHelper fills it when reading and reads it back when inserting or updating. It holds no
 * creation or modification date, so those column values never reach callers.
 */
package info.selmevia.appsound2;

public class SoundItem {
    /**
     * Set from idpk. insertSound ignores it, while deleteSound and updateSound use it to find the
     * row.
     */
    int soundId;
    String name;
    String alias;
    long codeNum;
    long timeNum;
    long enableNum;
    /**
     * Copied to and from the volNum column as is; no range is checked here.
     */
    long volNum;
    String soundUri;
    String tag;
    long orderNum;

    public String getAlias() {
        return alias;
    }

    public long getCodeNum() {
        return codeNum;
    }

    public long getEnableNum() {
        return enableNum;
    }

    public int getSoundId() {
        return soundId;
    }

    public String getName() {
        return name;
    }

    public long getOrderNum() {
        return orderNum;
    }

    public String getSoundUri() {
        return soundUri;
    }

    public String getTag() {
        return tag;
    }

    public long getTimeNum() {
        return timeNum;
    }

    public long getVolNum() {
        return volNum;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCodeNum(long codeNum) {
        this.codeNum = codeNum;
    }

    // The creation date is not kept in the item.
    public void setCreateDate(String createDate) {
    }

    public void setEnableNum(long enableNum) {
        this.enableNum = enableNum;
    }

    // The modification date is not kept in the item.
    public void setModifyDate(String modifyDate) {
    }

    public void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderNum(long orderNum) {
        this.orderNum = orderNum;
    }

    public void setSoundUri(String soundUri) {
        this.soundUri = soundUri;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTimeNum(long timeNum) {
        this.timeNum = timeNum;
    }

    public void setVolNum(long volNum) {
        this.volNum = volNum;
    }

    /**
     * Leaves the numbers at 0 and the strings null until the setters run.
     */
    public SoundItem()
    {

    }



    /**
     * The argument order follows the column order that getSoundByCode reads. createDate and
     * modifyDate are accepted but dropped.
     */
    public SoundItem(int soundId, String name, String alias, long code, long timeNum, long enableNum, long volNum,
                     String soundUri,
                     String tag, long orderNum,
                     String createDate, String modifyDate)
    {
        this.soundId = soundId;
        this.name = name;
        this.alias = alias;
        this.codeNum = code;
        this.timeNum = timeNum;
        this.enableNum = enableNum;
        this.volNum = volNum;
        this.soundUri = soundUri;
        this.tag = tag;
        this.orderNum = orderNum;
    }
}
