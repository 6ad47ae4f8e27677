import ij.IJ;
import ij.text.TextWindow;

import java.io.File;
import java.util.Vector;

/**Shows every appended text, and keeps the results of each registered kind until a run ends. */
public class ComstatMessageWindow extends TextWindow {

	private Vector<ComstatMessageType> types = new Vector<ComstatMessageType>();

	public ComstatMessageWindow(){
		// Two columns, so that a result's name and value, split by a tab, stand apart.
		super("Cell Layer Analysis messages", " \t ", "", 600, 400);
	}

	public void regType(ComstatMessageType type){
		types.add(type);
	}

	@Override
	public void append(String text){
		super.append(text);
		for(ComstatMessageType type : types){
			// A text goes to every kind whose key it starts with, so one text can count for
			// several kinds.
			if(text.startsWith(type.key)) type.results.append(text);
		}
	}

	/** Ends a run: with save, each kind's results go to its file in folder, under its header. */
	public void endRun(File folder, boolean save){
		for(ComstatMessageType type : types){
			if(save && type.results.length() > 0){
				IJ.saveString(type.header + type.results, new File(folder, type.fileName).getPath());
			}
			// Cleared even without save, so each run starts empty.
			type.results.setLength(0);
		}
	}

}
