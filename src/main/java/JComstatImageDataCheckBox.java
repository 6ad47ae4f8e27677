import javax.swing.JCheckBox;

public class JComstatImageDataCheckBox extends JCheckBox{
	ComstatImageData CID;

	{
		// A mouse click changes only the box's model, not through setSelected; this hands it on.
		addItemListener(e -> setSelected(isSelected()));
	}

	JComstatImageDataCheckBox(ComstatImageData CID){
		super(CID.getName()+" [ " + CID.getThreshold() +" ]", CID.isSelected());
		this.CID = CID;
	}

	JComstatImageDataCheckBox(){
		super();
	}

	public void setComstatImageData(ComstatImageData CID){
		this.CID = CID;
		this.setText(CID.getName()+" [ " + CID.getThreshold() +" ]");
		this.setSelected(CID.isSelected());
	}

	/**
	 * Keeps the data object's selection in step with the box; before a data object is set, only
	 * the box changes.
	 */
	@Override
	public void setSelected(boolean b){
		if(CID!=null){
			CID.setSelected(b);
		}
		super.setSelected(b);
	}

}
