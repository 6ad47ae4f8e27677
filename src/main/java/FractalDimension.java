/*
 * Estimates an average fractal dimension over the labelled objects that MicroColoniesAtSubstratum
 * returns after increaseCanvas. For each label from 2 up to the largest, fractalDimension isolates
 * that object and colours background from a seed point. It turns what remains into a mask,
 * outlines it, and passes it to calculateFD, which compares two dilation-based lengths on a
 * log-log scale. The per-label values are averaged and sent to the message window. decreaseCanvas
 * is then called on both images.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.awt.Checkbox;
import java.awt.Point;
import java.util.Vector;

import ome.xml.model.enums.EnumerationException;

public class FractalDimension extends ComstatFunction {

	private Checkbox fracDim = new Checkbox("FractalDimension");
	/**
	 * The seed for the background colouring; it is overwritten for every label.
	 */
	private Point p;

	/**This class calculates the fractal dimension of the objects in the image
	 * 
	 * @param msgOut Message output
	 */
	public FractalDimension(ComstatMessageWindow msgOut) {
		super(msgOut);
		toolboxContainer.add(fracDim);
		msgOut.regType(new ComstatMessageType("FracDim.txt","Fractal dimension\n\n","FRACTAL DIMENSION"));
	}

	@Override
	public void runIfSelected(Vector<ComstatImageData> CIDs, int ix, boolean save, boolean batchMode) throws EnumerationException {
		if(fracDim.getState()){
			fractalDimension(CIDs.get(ix));
		}

	}
	
	
	
	public void fractalDimension(ComstatImageData CID) throws EnumerationException {
		increaseCanvas(CID.getImagePlus());
		// Read after increaseCanvas, so they match the label array from the next call.
		int width = CID.getImagePlus().getWidth();
		int height = CID.getImagePlus().getHeight();
		MicroColoniesAtSubstratum mcas = new MicroColoniesAtSubstratum(msgOut);
		float[] blobs = mcas.microColoniesAtSubstratum(CID,100,true,false,false);
		FloatProcessor ip = new FloatProcessor(width, height);
		ip.setPixels(blobs);
		ImagePlus img = new ImagePlus();
		img.setProcessor("Blobs detected in " + CID.getImagePlus().getTitle(), ip);
		decreaseCanvas(CID.getImagePlus());
		decreaseCanvas(img);
		String out = "FRACTAL DIMENSION\n";
		out += "Image name:\t" + CID.getPath().getName() + " " + CID.getImagePlus().getTitle() + '\n';
		float max = Float.NEGATIVE_INFINITY;
		for(int i=0; i < blobs.length; i++){
			max = blobs[i] > max ? blobs[i] : max;
		}
		double avgFD = 0.0;
		float[] workBlobs = new float[blobs.length];
		// Labels run from 2 to max. The average below divides by max-1, the number of such labels,
		// with NaN dimensions counted as 0.
		for(int i = 2; i <= max; i++){
			workBlobs = blobs.clone();
			for(int ii = 0 ;ii < workBlobs.length; ii++){
						// Keeps label i and the background, and turns every other label into
						// background.
						workBlobs[ii] = (workBlobs[ii] == i || workBlobs[ii] == 0 ? workBlobs[ii] : 0);
			}
			// The seed is (1,1) if the first pixel is background, else a point near the far corner
			// if the last pixel is. Otherwise up to 1000 random tries look for a background pixel;
			// a failed search is reported, but its last pick is still used.
			if(workBlobs[0] == 0){
				p = new Point(1,1);
			} 
			// check if object is in lower right corner
			else if(workBlobs[workBlobs.length-1] == 0){
				p = new Point(width-2,height-2);
			} 
			else{
				int rnd = (int)(Math.random()*workBlobs.length);
				int cnt = 0;
				while(workBlobs[rnd] != 0 && cnt < 1000){ 
					rnd = (int)(Math.random()*workBlobs.length);
					cnt++;
				}
				if(workBlobs[rnd] != 0){
					out +="Failed to find a starting point for algorithm\n";
				}
				// Converts the flat index to column and row, with rows width long.
				p = new Point(rnd % width, rnd / width);
			}
			try{
				// A stack overflow from the colouring is caught and reported, and the label is
				// still measured.
				colourBackground(p.y,p.x,workBlobs,i+1,height,width);
			} catch(StackOverflowError soe){out+="WARNING: Stack overflow - increase stack size for correct operation!\n";}
			for(int ii = 0 ;ii < workBlobs.length; ii++){
						// Whatever the colouring left different from i+1 becomes i and the rest
						// becomes 0, giving the mask of label i.
						workBlobs[ii] = (workBlobs[ii] != i+1 ? i : 0);
			}	
			workBlobs = outline(workBlobs,width,height);
			double temp = calculateFD(workBlobs, width, height);
			double FD = (Double.isNaN(temp) ? 0.0 : temp);
			
			avgFD+=FD;
		}
		avgFD/=(max-1.0f);
		out+="Average fractal dimension:\t" + medPrecision.format(avgFD) + "\n";
		
		msgOut.append(out);
		
		
		IJ.showStatus("Fractal Dimension done!");
	}
	
	/**
	 * L1 and L2 are summed dilation results divided by 3 and 7, at scales 1 and 3. The dimension
	 * is one plus the magnitude of the log-log slope. Example: L1 = 100 and L2 = 50 give
	 * ln2/ln(1/3) ≈ -0.63, so the result is 1.63. A NaN slope, as when both logs are infinite,
	 * yields 1.
	 */
	private float calculateFD(float[] in, int width, int height){
		float[] in2 = in.clone();
		float[] temp = dilate(in2, width, height, 1, false);
		double dil3 = sum(temp);
		float L1 = (float)dil3 / 3;
		double eps1 = 1.0;
		temp = dilate(in2, width, height, 1, true);
		double dil7 = sum(temp);
		float L2 = (float)dil7 / 7;
		double eps2 = 3.0;
		double slope = (Math.log(L1)-Math.log(L2)) / (Math.log(eps1)-Math.log(eps2));
		if(Double.isNaN(slope)) slope = 0;
		return (float)Math.abs(slope) + 1.0f;
	}	
	
	/**
	 * Binarises the first slice, removes single-pixel noise, applies median and erosion filters of
	 * size 10, and labels 8-connected blobs. It then zeroes every label from 2 upward that has
	 * fewer than 10 pixels.
	 */
	private float[] getBlobs(ComstatImageData CID){
		ImagePlus img = CID.getImagePlus();
		ImageStack in = img.getImageStack();
		int width = img.getWidth();
		int height = img.getHeight();
		byte[] b0;
		float[] b1;
		b0 = (byte[])imageStackToBinary(in).getPixels(1);
		b1 = removeSinglePixelNoise(b0,width,height);
		int minimumColonySize = 10;
		int median = minimumColonySize;
		int erosion = minimumColonySize;

		//Median filtering
		if(median > 9){
			b1 = medianFilter(b1,width,height,median);
		}
		//Erosion Filter
		if(erosion > 9){
			b1 = erosionFilter(b1,width,height,erosion);
		}
		
		b1 = find8ConnectedBlobs(b1,(byte[])in.getPixels(1),in.getHeight(),in.getWidth());
		b1 = colourBlobs(b1,in.getHeight(),in.getWidth());
		float largest = 0f;
		for(int i = 0; i < b1.length; i++){
			if(b1[i] > largest) largest = b1[i];
		}
		int[] allColonies = new int[(int)largest+1];
		for(int i = 0; i < b1.length; i++){
			allColonies[(int)b1[i]]+=1;
		}
		allColonies[0] = 0; // make sure the background has 0 size
		int colonyCounter = 0;
		for(int i = 2; i <= largest; i++){
			if(allColonies[i] < minimumColonySize){
				allColonies[i] = 0;
				for(int j = 0; j < b1.length; j++){
					b1[j] = (b1[j] == i ? 0f : b1[j]);
				}
			} else colonyCounter++;
		}
		return b1;
	}

	
}
