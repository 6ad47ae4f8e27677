/**A kind of result: a message whose text starts with key is of this kind. Its results are saved in
 * fileName, under header.
 */
public class ComstatMessageType {

	String fileName;
	String header;
	/**
	 * Matched against the start of each appended text, case included.
	 */
	String key;
	// This kind's results since they were last saved.
	StringBuilder results = new StringBuilder();

	public ComstatMessageType(String fileName, String header, String key){
		this.fileName = fileName;
		this.header = header;
		this.key = key;
	}

}
