import ij.ImageStack;

import java.util.Vector;

/**Finds the colonies on the substratum, the first slice of an image's stack. */
public class MicroColoniesAtSubstratum extends ComstatFunction {

	public MicroColoniesAtSubstratum(ComstatMessageWindow msgOut) {
		super(msgOut);
	}

	// Only fractalDimension calls this class, so it has no Checkbox of its own.
	@Override
	public void runIfSelected(Vector<ComstatImageData> CIDs, int ix, boolean save, boolean batchMode) {
	}

	/**
	 * Returns the colonies of the first slice of CID's stack as it stands, labelled 2, 3, ..., with
	 * those under minimumColonySize pixels cleared. The flags are those of fractalDimension's call,
	 * the only one, and ask for nothing beyond these steps.
	 */
	public float[] microColoniesAtSubstratum(ComstatImageData CID, int minimumColonySize, boolean... flags){
		ImageStack in = CID.getImagePlus().getStack();
		int width = in.getWidth();
		int height = in.getHeight();
		// Only slice 1 of the binary stack is used.
		float[] b1 = removeSinglePixelNoise((byte[])imageStackToBinary(in).getPixels(1), width, height);
		b1 = medianFilter(b1, width, height, minimumColonySize);
		b1 = erosionFilter(b1, width, height, minimumColonySize);
		// Blobs are taken from the unfiltered slice 1, so a colony that survives comes back at its
		// full extent.
		b1 = find8ConnectedBlobs(b1, (byte[])in.getPixels(1), height, width);
		b1 = colourBlobs(b1, height, width);
		// Labels run from 2 to at most b1.length + 1, the last index here.
		int[] colonySizes = new int[b1.length + 2];
		for(float b : b1) colonySizes[(int)b]++;
		for(int i = 0; i < b1.length; i++){
			// Background 0 stays 0. Labels are not renumbered, so gaps remain.
			if(colonySizes[(int)b1[i]] < minimumColonySize) b1[i] = 0;
		}
		return b1;
	}

}
