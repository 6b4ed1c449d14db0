/**
 * 请求加入
 */
public final class SitRequest extends Packet{
    public String userId       = null;
    public String roomId       = null;
    public String deskId       = null;
    public String extraData    = null;

    public SitRequest(){
        super("LOBBY","SIT");
    }

    /**
     * 校验, 序列化并返回待发送数据
     */
    public final byte[] serialize() throws Exception{
        // Only the three ids are checked; extraData may be null and is still written as a null
        // field.
        if(super.isValid(this.userId) && super.isValid(this.roomId) && super.isValid(this.deskId) ){
            super.startBody();
            // getBytes() uses the platform default charset. The write order userId, roomId,
            // deskId, extraData fixes each field's position in the body.
            super.writeField(this.userId     == null ? null : this.userId.getBytes());
            super.writeField(this.roomId     == null ? null : this.roomId.getBytes());
            super.writeField(this.deskId     == null ? null : this.deskId.getBytes());
            super.writeField(this.extraData  == null ? null : this.extraData.getBytes());
        } else{
            // Thrown before startBody, so nothing is written.
            throw new IllegalStateException("INVALID VALUE(userID,roomID,deskID)");
        }
        // Returns Packet's serialized bytes once the four fields are written.
        return super.serialize();
    }
}
