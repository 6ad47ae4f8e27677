/*
 * Reads an 8-bit stack as a 0/1 volume, smooths each slice with a 3x3 median, and computes squared
 * distances to the nearest zero voxel in three separable passes: along rows, then along columns
 * and slices with offsets weighted by pixel-size ratios. The square roots form a float stack,
 * which is handed in turn to DistanceMapToDistanceRidge, DistanceRidgeToLocalThickness and
 * LocalThicknessCleanup. The titled result is saved on request and shown with a scaled range
 * outside batch mode. runIfSelected does this only while the checkbox is ticked.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.StackWindow;
import ij.plugin.LutLoader;
import ij.process.FloatProcessor;

import java.awt.Checkbox;
import java.util.Arrays;
import java.util.Vector;

/*This class performs a true 3D Euclidean Distance Transform
and derives the local thickness map from it. */

public class LocalThickness3D extends ComstatFunction{

	private Checkbox locThickBox = new Checkbox("Local thickness");

	public LocalThickness3D(ComstatMessageWindow msgOut) {
		super(msgOut);
		toolboxContainer.add(locThickBox);
	}

	@Override
	public void runIfSelected(Vector<ComstatImageData> CIDs, int ix, boolean save, boolean batchMode) {
		if(locThickBox.getState()){
			localThickness3D(CIDs.get(ix),save,batchMode);
		}
	}

	public void localThickness3D(ComstatImageData CID, boolean save, boolean batchMode) {
		ImageStack ist = CID.getImagePlus().getStack();
		int istN = ist.getSize();
		int istM = ist.getWidth();
		int istL = ist.getHeight();
		// Ratios of the x pixel size to the y and z sizes; they weight the squared offsets in
		// steps 2 and 3.
		float alpha = (float)(CID.getPx()/CID.getPy());
		float beta = (float)(CID.getPx()/CID.getPz());
		msgOut.append("Calculating Local Thickness of " + CID.getImagePlus().getTitle() + "...\n");
		IJ.showStatus("Converting stack to ordinary array format...");
		// Indexed [slice][row][column], with slices from 1 as in ImageStack and one extra zero row
		// and column. The byte[] cast requires an 8-bit stack.
		float img3D[][][] = new float[istN+1][istL+1][istM+1];
		for(int k =1 ; k <= istN ; k++){
			byte[] plane = (byte[])ist.getPixels(k);
			for(int j = 0 ; j < istL ; j++){
				for(int i = 0 ; i < istM ; i++){
					img3D[k][j][i] =  (plane[j*istM + i]&0xff)==0 ? 0 : 1;
				}
			}
		}
		float[][][] img3DClone = new float[istN+1][istL+1][];
		for(int k = 0 ; k <= istN ; k++){
			for(int j = 0 ; j <= istL ; j++){
				// Each row is copied, so the median reads only unfiltered values.
				img3DClone[k][j] = img3D[k][j].clone();
			}
		}
		float[] medianArray = new float[9];
		// The majority of a 3x3 in-plane neighbourhood of 0/1 values; voxels outside these ranges
		// keep their raw value.
		for(int k = 3 ; k <= istN-2 ; k++){
			for(int j = 3 ; j <= istL-2 ; j++){
				for(int i = 3 ; i <= istM-2 ; i++){
					medianArray[0] = img3DClone[k][j-1][i-1];
					medianArray[1] = img3DClone[k][j-1][i];
					medianArray[2] = img3DClone[k][j-1][i+1];
					medianArray[3] = img3DClone[k][j][i-1];
					medianArray[4] = img3DClone[k][j][i];
					medianArray[5] = img3DClone[k][j][i+1];
					medianArray[6] = img3DClone[k][j+1][i-1];
					medianArray[7] = img3DClone[k][j+1][i];
					medianArray[8] = img3DClone[k][j+1][i+1];
					Arrays.sort(medianArray);
					img3D[k][j][i] = medianArray[4];
				}
			}
		}
		img3DClone=null;
		IJ.showStatus("Euclidean Distance Transfer - step 1");		

		for (int k=1; k<=istN; k++) {
			for (int j=0; j<istL; j++) {
				// The squared length of the foreground run since the last zero. Starting at the
				// row count makes a run at the row start count as far from background. Example: 0
				// 1 1 0 becomes 0,1,4,0.
				float df = istL;
				for (int i=0; i<istM; i++) {
					if (img3D[k][j][i]!=0)
						df += 1;
					else
						df = 0;
					img3D[k][j][i] = df*df;
				}
			}
		}
		for (int k=istN; k>0; k--) {
			for (int j=istL-1; j>=0; j--) {
				float db = istL;
				for (int i=istM-1; i>=0; i--) {
					if (img3D[k][j][i]!=0)
						db += 1;
					else
						db = 0;
					// Backward pass: the same row gives 0,4,1,0, and the minimum 0,1,1,0 is the
					// squared x distance to a zero.
					img3D[k][j][i] = Math.min(img3D[k][j][i], db*db);
				}
			}
		}
		IJ.showStatus("Euclidean Distance Transfer - step 2");
		// Long enough for a column line or for a depth line indexed up to istN.
		float buff[] = new float[Math.max(istL, istN)+1];
		for (int k=1; k<=istN; k++) {
			for (int i=0; i<istM; i++) {
				for (int j=0; j<istL; j++) {
					// The column is copied because img3D is overwritten in place while later rows
					// still need step-1 values.
					buff[j] = img3D[k][j][i];
				}
				for (int j=0; j<istL; j++) {
					float d = buff[j];
					if (d!=0){
						// Offsets are tried only below sqrt(d)+1 in each direction and clipped so
						// that j+n stays in 0..istL-1. Each weighted candidate can only lower d.
						int rMax = (int)Math.sqrt(d) + 1;
						int rStart = Math.min(rMax, j);
						int rEnd = Math.min(rMax, istL-j);
						for (int n=-rStart;n<rEnd; n++) {
							float w = buff[j+n] + alpha*n*n;
							if (w<d) d =w;
						}
					}
					img3D[k][j][i] = d;
				}
			}
		}
		IJ.showStatus("Euclidean Distance Transfer - step 3");
		for (int i=0; i<istM; i++) {
			for (int j=0; j<istL; j++) {
				for (int k=1; k<=istN; k++) {
					buff[k] = img3D[k][j][i];
				}
				for (int k=1; k<=istN; k++) {
					float d = buff[k];
					if (d!=0) {
						int rMax = (int)Math.sqrt(d) + 1;
						// Clipping keeps k+n inside the filled slices 1..istN.
						int rStart = Math.min(rMax, k-1);
						int rEnd = Math.min(rMax, istN-k+1);
						for (int n=-rStart;n<rEnd; n++) {
							float w = buff[k+n] + beta*n*n;
							if (w<d) d = w;
						}
					}
					img3D[k][j][i] = d;
				}
			}
		}
		IJ.showStatus("Conversion from array to stack format");
		ImageStack isOut = new ImageStack(istM, istL);
		float[] planeOut = new float[istM*istL];
		double avg = 0;
		float max = Float.NEGATIVE_INFINITY;
		for (int k=1; k <=istN ; k++){
			// These bounds reach the zero padding at row index istL and column index istM.
			for (int j=1; j <=istL ; j++){
				for (int i=1; i <=istM ; i++){
					if(Math.sqrt(img3D[k][j][i]) > max) max = (float)Math.sqrt(img3D[k][j][i]);
					avg += Math.sqrt(img3D[k][j][i]);
				}
			}
		}

		for (int k=1; k <=istN ; k++){
			for (int j=0; j <istL ; j++){
				for (int i=0; i <istM ; i++){
					planeOut[j*istM + i] = (float)Math.sqrt(img3D[k][j][i]);
				}
			}
			// planeOut is refilled for every slice, so each slice gets its own copy.
			isOut.addSlice(null,planeOut.clone());
		}
		FloatProcessor ipOut = new FloatProcessor(istM, istL);
		// The image stays untitled until the thickness steps finish; setStack swaps the
		// placeholder processor for the distance slices.
		ImagePlus outImage = new ImagePlus("",ipOut);
		outImage.changes = true;
		outImage.setStack(null,isOut);

		// The three steps run in this order, each set up on outImage and then run on its current
		// processor.
		DistanceMapToDistanceRidge cdr = new DistanceMapToDistanceRidge();
		cdr.setup("",outImage);
		cdr.run(outImage.getProcessor());

		DistanceRidgeToLocalThickness clt = new DistanceRidgeToLocalThickness();
		clt.setup("",outImage);
		clt.run(outImage.getProcessor());

		LocalThicknessCleanup cclt= new LocalThicknessCleanup();
		cclt.setup("",outImage);
		cclt.run(outImage.getProcessor());

		outImage.setTitle("Local Thickness of "+ CID.getImagePlus().getTitle());
		outImage.changes = true;
		try {
			if (save) {
				saveImage(outImage,CID.getPath().getAbsolutePath(),outImage.getTitle().replace(' ','_') + ".tif");
				// Cleared only after a save that threw nothing, so otherwise the image stays
				// marked unsaved.
				outImage.changes = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		if (!batchMode) {
			new StackWindow(outImage);
			// The display range runs up to twice the processor's maximum.
			outImage.getProcessor().setMinAndMax(0,2*outImage.getProcessor().getMax());
			outImage.updateAndDraw();

			//make a FIRE look up table directly by calling LutLoader
			LutLoader LL = new LutLoader();
			LL.run("fire");
		}

		IJ.showStatus("Local Thickness done!");
	}


}
