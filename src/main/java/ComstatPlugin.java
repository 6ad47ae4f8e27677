/*
 * Asks for a folder and wraps each file that ImageJ opens, except .txt files, as an 8-bit
 * thresholded ComstatImageData with its own checkbox, in name order. The window then lists each
 * function's panel, Save, Batch mode and Run. Run hands every ticked image, in folder order, to
 * every function's runIfSelected, which checks its own box, then ends the run in msgOut.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.GridLayout;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import ome.xml.model.enums.EnumerationException;

/**The start: asks for a folder of image stacks and opens the window where images and functions
 * are ticked and run.
 */
public class ComstatPlugin extends PlugInFrame {

	Vector<ComstatImageData> CIDs = new Vector<ComstatImageData>();
	ComstatMessageWindow msgOut;
	ComstatFunction[] functions;
	Checkbox save = new Checkbox("Save");
	Checkbox batchMode = new Checkbox("Batch mode");
	Button runButton = new Button("Run");

	public ComstatPlugin(){
		super("Cell Layer Analysis");
	}

	@Override
	public void run(String arg){
		String dir = IJ.getDirectory("Folder of image stacks");
		if(dir == null) return;
		File folder = new File(dir);
		setLayout(new GridLayout(0, 1));
		String[] names = folder.list();
		// The sort sets both the checkbox order and the order images are run in.
		Arrays.sort(names);
		for(String name : names){
			// Text files, such as the results saved here, are not image stacks.
			ImagePlus imp = name.endsWith(".txt") ? null : IJ.openImage(new File(folder, name).getPath());
			if(imp == null) continue;
			// The folder, not the file, is stored; results and saved images go there.
			ComstatImageData CID = new ComstatImageData(imp, folder);
			CIDs.add(CID);
			add(new JComstatImageDataCheckBox(CID));
		}
		msgOut = new ComstatMessageWindow();
		functions = new ComstatFunction[]{new DiffusionDistance3D(msgOut), new LocalThickness3D(msgOut), new FractalDimension(msgOut)};
		for(ComstatFunction function : functions) add(function.toolboxContainer);
		add(save);
		add(batchMode);
		add(runButton);
		runButton.addActionListener(e -> {
			try {
				for(int ix = 0; ix < CIDs.size(); ix++){
					for(ComstatFunction function : functions){
						if(CIDs.get(ix).isSelected()) function.runIfSelected(CIDs, ix, save.getState(), batchMode.getState());
					}
				}
			} catch (EnumerationException ee) {
				// The try wraps both loops, so one exception skips all the images after it.
				msgOut.append(ee + "\n");
			}
			// This runs after the catch, so results gathered before an exception are still saved
			// or cleared.
			msgOut.endRun(folder, save.getState());
		});
		pack();
		setVisible(true);
	}

}
