// mail message
/**
 * MessageItem
 */
public final class MailMessage{

    /**
     * id
     */
	public long id = 0l;
    /**
     * creation time
     */
	public String creationTime = null;
    /**
     * subject
     */
	public String subject = null;
    /**
     * content
     */
	public String content = null;
    /**
     * flag
     */
	public int flag = 0;
    /**
     * sign
     */
	public int sign = 0;
    /**
     * sender
     */
	public String from = null;

    /**
     * Builds one line of space-prefixed key=value pairs, with from placed before creationtime,
     * unlike the field order. For example, id 7 with no sender gives " id=7 from=null
     * creationtime=null ...", because StringBuffer appends a null String as the text "null".
     */
    public final String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(" id="); buffer.append(id);
		buffer.append(" from="); buffer.append(from);
		buffer.append(" creationtime="); buffer.append(creationTime);
		buffer.append(" subject="); buffer.append(subject);
		buffer.append(" content="); buffer.append(content);
		buffer.append(" sign="); buffer.append(sign);
		buffer.append(" flag="); buffer.append(flag);
        return buffer.toString();
    }
}
