/*
 * Turns the 8-bit stack of the chosen image into a padded 0/1 volume and smooths each slice with a
 * 3x3 median. It then builds squared distances to the nearest zero voxel in three separable
 * passes: first along x within each row, then along y and along z with offsets weighted by
 * pixel-size ratios. The square roots become a float stack. Their maximum and their mean over all
 * voxels go to the message window, and the nonzero distances are counted into 50 bins.
 * runIfSelected runs this only while the checkbox is ticked. The result is saved on request and
 * shown outside batch mode.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.StackWindow;
import ij.plugin.LutLoader;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Checkbox;
import java.util.Arrays;
import java.util.Vector;

/**This class performs a true 3D Euclidean Distance Transform
 * and reports the maximum and average diffusion distance.
 */
public class DiffusionDistance3D extends ComstatFunction{
	
	Checkbox EDT = new Checkbox("Diffusion Distance");
	
	public DiffusionDistance3D(ComstatMessageWindow msg){
		super(msg);
		toolboxContainer.add(EDT);
		msg.regType(new ComstatMessageType("DiffuDist.txt", "Diffusion distance\n\n","DIFFUSION DISTANCE"));
	}


	@Override
	public void runIfSelected(Vector<ComstatImageData> CIDs, int ix, boolean save, boolean batchMode) {
		if(EDT.getState()){
			diffusionDistance3D(CIDs.get(ix),save,batchMode);
		}
	}


	void diffusionDistance3D(ComstatImageData CID, boolean save, boolean batchMode) {
		ImageStack ist = CID.getImagePlus().getStack();
		int istN = ist.getSize();
		int istM = ist.getWidth();
		int istL = ist.getHeight();
		IJ.showStatus("Converting stack to ordinary array format...");
		
		msgOut.append("Calculating 3D Euclidean Distance Map...\n\n");
		
		// Ratios of the x pixel size to the y and z sizes; they weight the squared offsets in
		// steps 2 and 3.
		float alpha = (float)(CID.getPx()/CID.getPy());
		float beta = (float)(CID.getPx()/CID.getPz());
		// Indexed [slice][row][column]. Slices start at 1 to match ImageStack numbering, and one
		// extra row and column stay zero. The byte[] cast needs an 8-bit stack, and any nonzero
		// byte counts as foreground.
		float img3D[][][] = new float[istN+1][istL+1][istM+1];
		for(int k =1 ; k <= istN ; k++){
			byte[] plane = (byte[])ist.getPixels(k);
			for(int j = 0 ; j < istL ; j++){
				for(int i = 0 ; i < istM ; i++){
					img3D[k][j][i] = (plane[j*istM + i]&0xff) == 0 ? 0 : 1;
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
		// An in-plane 3x3 median of 0/1 values is the majority of nine; voxels outside these index
		// ranges keep their unfiltered value.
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
				// Forward pass: the squared length of the foreground run since the last zero.
				// Starting at the row count makes a run touching the row start count as far from
				// background. Example: 0 1 1 1 0 gives 0,1,4,9,0.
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
					// The backward pass gives 0,9,4,1,0 on that row, and the minimum 0,1,4,1,0 is
					// the squared x distance to the nearest zero.
					img3D[k][j][i] = Math.min(img3D[k][j][i], db*db);		
				}
			}
		}
		IJ.showStatus("Euclidean Distance Transfer - step 2");
		// Long enough for a column (y) line and for a depth (z) line indexed up to istN.
		float buff[] = new float[Math.max(istL, istN)+1];
		for (int k=1; k<=istN; k++) {
			for (int i=0; i<istM; i++) {
				for (int j=0; j<istL; j++) {
					// The column is copied first because img3D is overwritten in place while later
					// rows still need step-1 values.
					buff[j] = img3D[k][j][i]; 
				}
				for (int j=0; j<istL; j++) {
					float d = buff[j];
					if (d!=0){					
						// Only offsets below sqrt(d)+1 are tried, clipped so that j+n stays within
						// 0..istL-1.
						int rMax = (int)Math.sqrt(d) + 1;
						int rStart = Math.min(rMax, j);
						int rEnd = Math.min(rMax, istL-j);
						for (int n=-rStart;n<rEnd; n++) {
							float w = buff[j+n] + alpha*n*n;
							if (w<d) d = w;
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
			for (int j=0; j <istL ; j++){
				for (int i=0; i <istM ; i++){
					// Zero voxels are included, so the average is taken over the whole volume.
					if(Math.sqrt(img3D[k][j][i]) > max) max = (float)Math.sqrt(img3D[k][j][i]);
					avg += Math.sqrt(img3D[k][j][i]);
				}
			}
		}
		avg /= istN*istM*istL;

		int numOfBins = 50;
		// Example: max 10 gives binSize 0.2. A distance of 0.9 passes the edges 0.2 to 0.8 and
		// stops in bin 4, whose upper edge is 1.0. The 51st row catches the maximum if 50*binSize
		// rounds below it.
		float binSize = max/numOfBins;
		float distDiffDist[][] = new float[numOfBins+1][2];
		for(int i=0 ; i < numOfBins + 1 ; i++){
			distDiffDist[i][0] = (i + 1) * binSize;
		}		
		
		for (int k=1; k <=istN ; k++){
			for (int j=0; j <istL ; j++){
				for (int i=0; i <istM ; i++){
					if(img3D[k][j][i] > 0){
						int binNumber;
						for (binNumber = 0; Math.sqrt(img3D[k][j][i]) > (binNumber + 1) * binSize ; binNumber++){
						}
						distDiffDist[binNumber][1] += 1;
					}
				}
			}
		}

		String out = "DIFFUSION DISTANCE\n";
		out +=  "Image name:\t" + CID.getPath().getName() + ": " + CID.getImagePlus().getTitle() + '\n';
		out += "Maximum diffusion distance (\u00b5m):\t" + highPrecision.format(max) + '\n';
		out += "Average diffusion distance (\u00b5m):\t" + highPrecision.format(avg) + "\n";

		msgOut.append(out);
		
		for (int k=1; k <=istN ; k++){
			for (int j=0; j <istL ; j++){
				for (int i=0; i <istM ; i++){
					planeOut[j*istM + i] = (float)Math.sqrt(img3D[k][j][i]);
				}
			}
			// planeOut is refilled for every slice, so the stack gets a copy.
			isOut.addSlice(null,planeOut.clone());
		}
		ImageProcessor ipOut = new FloatProcessor(istM, istL);
		// The single processor is a placeholder that setStack replaces with the distance slices.
		ImagePlus outImage = new ImagePlus("3D Euclidean Distance Transform of " + CID.getImagePlus().getTitle(),ipOut);
		outImage.changes = true;
		outImage.setStack(null,isOut);
		try {
			if (save) {
				saveImage(outImage,CID.getPath().getAbsolutePath(),outImage.getTitle().replace(' ','_') + ".tif");
				outImage.changes = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		if (!batchMode) {
			new StackWindow(outImage);
			outImage.getProcessor().setMinAndMax(0,max);
			outImage.updateAndDraw();

			//make a FIRE look up table directly by calling LutLoader
			LutLoader LL = new LutLoader();
			LL.run("fire");
		}
		
		IJ.showStatus("Diffusion Distance 3D done!");
	}


}
