/*
 * Swing viewer for the strings held by a KRes file: one tab looks up a single string by position
 * and shows it as text and hex, the other lists every string filtered by substring, exact match or
 * regex. The constructor loads the file named by the first argument, or za.class, and fills the
 * table by calling search(). Key releases and checkbox clicks rerun getID() or search(). The
 * right-click menu on a result copies its position into the ID field and runs getID(). All lookups
 * go through the single kRes instance, which reload replaces.
 */
package kres;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class Main extends JFrame
{
	private String fileName;
	private KRes kRes;
	private TModel model;
	private JPopupMenu searchMenu;
	private JCheckBox cbCaseSensitive;
	private JCheckBox cbExact;
	private JCheckBox cbRegex;
	private JMenuItem itemAbout;
	private JMenu itemFile;
	private JMenu itemHelp;
	private JMenuItem itemReload;
	private JLabel lblID;
	private JLabel lblValue;
	private JMenuBar menu;
	private JScrollPane scrollPane;
	private JScrollPane scrollPane2;
	private JTabbedPane tabControl;
	private JPanel tabGet;
	private JPanel tabSearch;
	private JTable tblResults;
	private JTextField txtID;
	private JTextField txtSearch;
	private JTextArea txtValue;
        
	/**
	 * Components must exist before the model and popup are attached, and the final search() runs
	 * with an empty term, so the table starts out listing every string.
	 */
	public Main(String[] args)
	{
		initComponents();
		
		// Read-only and monospaced so the hex dump columns built by getID() line up.
		txtValue.setEditable(false);
		txtValue.setFont(new Font("Monospaced", Font.PLAIN, 14));
		
		if(args.length > 0)
			kRes = new KRes(fileName = args[0]);
		else
			kRes = new KRes(fileName = "za.class");
			
		model = new TModel();
		model.addColumn("Position");
		model.addColumn("Wert");
		
		tblResults.setModel(model);
		tblResults.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tblResults.getColumn("Position").setMaxWidth(75);
		
		searchMenu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Ansehen");
		searchMenu.add(item);
		item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if(tblResults.getSelectedRowCount() > 0)
						{
							tabControl.setSelectedIndex(0);
							// Column 0 holds the Integer position; it goes back into the ID field
							// as text so getID() parses it like typed input.
							txtID.setText(String.valueOf(model.getValueAt(tblResults.getSelectedRow(), 0)));
							getID();
						}
					}
				});
		
		search();
	}
	
	private void initComponents()
	{
		tabControl = new JTabbedPane();
		tabGet = new JPanel();
		lblID = new JLabel();
		txtID = new JTextField();
		lblValue = new JLabel();
		scrollPane2 = new JScrollPane();
		txtValue = new JTextArea();
		tabSearch = new JPanel();
		txtSearch = new JTextField();
		cbCaseSensitive = new JCheckBox();
		cbExact = new JCheckBox();
		scrollPane = new JScrollPane();
		tblResults = new JTable();
		cbRegex = new JCheckBox();
		menu = new JMenuBar();
		itemFile = new JMenu();
		itemReload = new JMenuItem();
		itemHelp = new JMenu();
		itemAbout = new JMenuItem();
		
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setTitle("kRes v1.1");
		
		lblID.setText("ID:");
		
		txtID.addKeyListener(new KeyAdapter()
				{
					public void keyReleased(KeyEvent evt)
					{
						txtIDKeyReleased(evt);
					}
				});
		
		lblValue.setText("Wert:");
		
		txtValue.setBackground(SystemColor.window);
		txtValue.setColumns(20);
		txtValue.setRows(5);
		txtValue.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		scrollPane2.setViewportView(txtValue);
		
		// Labels sit in one column, with the ID field at a fixed width of 115 beside them and the
		// value area stretching to fill the rest.
		GroupLayout tabGetLayout = new GroupLayout(tabGet);
		tabGet.setLayout(tabGetLayout);
		tabGetLayout.setHorizontalGroup(
			tabGetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(tabGetLayout.createSequentialGroup()
				.addGroup(tabGetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(lblValue)
					.addComponent(lblID))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tabGetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(tabGetLayout.createSequentialGroup()
						.addComponent(txtID, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(scrollPane2, GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)))
		);
		tabGetLayout.setVerticalGroup(
			tabGetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(tabGetLayout.createSequentialGroup()
				.addGroup(tabGetLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lblID)
					.addComponent(txtID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tabGetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(tabGetLayout.createSequentialGroup()
						.addComponent(lblValue)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(scrollPane2, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)))
		);
		
		tabControl.addTab("Werte auslesen", tabGet);
		
		txtSearch.addKeyListener(new KeyAdapter()
				{
					public void keyReleased(KeyEvent evt)
					{
						txtSearchKeyReleased(evt);
					}
				});
		
		cbCaseSensitive.setText("Groß-/Kleinschreibung");
		cbCaseSensitive.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						cbCaseSensitiveActionPerformed(evt);
					}
				});
		
		cbExact.setText("Exakt");
		cbExact.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						cbExactActionPerformed(evt);
					}
				});
		
		// Placeholder model; the constructor replaces it with a TModel.
		tblResults.setModel(new DefaultTableModel(
			new Object [][]
			{
			},
			new String []
			{
			}
		));
		tblResults.addMouseListener(new MouseAdapter()
				{
					public void mousePressed(MouseEvent evt)
					{
						tblResultsMousePressed(evt);
					}
				});
		scrollPane.setViewportView(tblResults);
		
		cbRegex.setText("Regex");
		cbRegex.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						cbRegexActionPerformed(evt);
					}
				});
		
		// The search field runs across the top, the three checkboxes share one row, and the result
		// table takes the remaining height.
		GroupLayout tabSearchLayout = new GroupLayout(tabSearch);
		tabSearch.setLayout(tabSearchLayout);
		tabSearchLayout.setHorizontalGroup(
			tabSearchLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(txtSearch)
			.addGroup(tabSearchLayout.createSequentialGroup()
				.addComponent(cbCaseSensitive)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(cbExact)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(cbRegex)
				.addGap(0, 0, Short.MAX_VALUE))
			.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 630, Short.MAX_VALUE)
		);
		tabSearchLayout.setVerticalGroup(
			tabSearchLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(tabSearchLayout.createSequentialGroup()
				.addComponent(txtSearch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tabSearchLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(cbCaseSensitive)
					.addComponent(cbExact)
					.addComponent(cbRegex))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE))
		);
		
		tabControl.addTab("Werte suchen", tabSearch);
		
		itemFile.setText("Datei");
		
		itemReload.setText("Neu laden");
		itemReload.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						itemReloadActionPerformed(evt);
					}
				});
		itemFile.add(itemReload);
		
		menu.add(itemFile);
		
		itemHelp.setText("?");
		
		itemAbout.setText("Über");
		itemAbout.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						itemAboutActionPerformed(evt);
					}
				});
		itemHelp.add(itemAbout);
		
		menu.add(itemHelp);
		
		setJMenuBar(menu);
		
		// The tab pane fills the whole content area.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(tabControl)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(tabControl)
		);
		pack();
	}
	
	private void itemAboutActionPerformed(ActionEvent evt)
	{
		JOptionPane.showMessageDialog(this, "kRes v1.1\n\nby: Sample Dev\nwww.sample-tools.example", "kRes", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private void cbExactActionPerformed(ActionEvent evt)
	{
		search();
	}
	
	private void cbCaseSensitiveActionPerformed(ActionEvent evt)
	{
		search();
	}
	
	private void cbRegexActionPerformed(ActionEvent evt)
	{
		search();
	}
	
	private void txtIDKeyReleased(KeyEvent evt)
	{
		getID();
	}
	
	private void txtSearchKeyReleased(KeyEvent evt)
	{
		search();
	}
	
	private void tblResultsMousePressed(MouseEvent evt)
	{
		// Only button 3 opens the popup at the press point; it first selects the row under the
		// pointer, as the popup's action uses the table's selected row.
		if(evt.getButton() == MouseEvent.BUTTON3)
		{
			int row = tblResults.rowAtPoint(evt.getPoint());
			if(row >= 0)
				tblResults.setRowSelectionInterval(row, row);
			searchMenu.show(tblResults, evt.getX(), evt.getY());
		}
	}
	
	private void itemReloadActionPerformed(ActionEvent evt)
	{
		// Reads the same file again; KRes keeps its data in static fields, so the new instance
		// overwrites the shared buffer and empties the cache. Both tabs then show the new data.
		kRes = new KRes(fileName);
		search();
		getID();
	}
	
	private void getID()
	{
		txtValue.setText("");
		
		String value;
		try
		{
			// Any failure, such as non-numeric text or a position outside the buffer, leaves the
			// value area empty because it was cleared above.
			value = kRes.get(Integer.valueOf(txtID.getText()));
		}
		catch(Exception ex)
		{
			return;
		}
		String text = "Plain:\n" + value + "\n\nHEX:\n";
		
		// hex dump, 10 characters per line
		String hex = "";
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Each char, or a dot if not printable, goes to the text column and its hex code to
			// the pending group; every tenth char ends the row with that group.
			text += (isPrintable(c)) ? c : '.';
			hex += Integer.toHexString(c) + " ";
			
			if((i + 1) % 10 == 0)
			{
				text += "   " + hex + "\n";
				hex = "";
			}
		}
		
		// Pads the last partial row so its hex lines up: 3 leftover chars give 7 spaces after them,
		// filling to 10, however many digits their hex codes take.
		for(int i = 0; i < (10 - (value.length() % 10)); i++)
			text += " ";
		text += "   " + hex;
		
		txtValue.setText(text);
	}
	
	private boolean isPrintable(char c)
	{
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		
		// Rejects control characters, the CHAR_UNDEFINED value, chars with no Unicode block and
		// the Specials block; getID() shows these as a dot.
		return !Character.isISOControl(c) && c != KeyEvent.CHAR_UNDEFINED && block != null && block != Character.UnicodeBlock.SPECIALS;
	}
	
	private void search()
	{
		// Every call rebuilds the table from scratch, so each keystroke rescans the whole buffer.
		while(model.getRowCount() > 0)
			model.removeRow(0);
			
		boolean lowerCase = !cbCaseSensitive.isSelected();
		boolean exact = cbExact.isSelected();
		boolean regex = cbRegex.isSelected();
		String searchTerm = txtSearch.getText();
		
		// Only non-exact searches are lowered; exact matching always compares case-sensitively,
		// whatever the checkbox says.
		if(lowerCase && !exact)
			searchTerm = searchTerm.toLowerCase();
		
		Pattern pattern = null;
		
		if(regex)
		{
			try
			{
				// The pattern uses the raw field text, not the lowered term, so the case checkbox
				// has no effect on it; an invalid pattern returns with the table left empty.
				pattern = Pattern.compile(txtSearch.getText());
			}
			catch(Exception ex)
			{
				return;
			}
		}
		
		// walk all strings until reading past the end of the buffer fails
		for(int pos = 1;;)
		{
			String current;
			
			try
			{
				current = kRes.get(pos);
			}
			catch(Exception ex)
			{
				return;
			}
			
			// An empty term lists every string; otherwise a regex search lists only the strings its
			// pattern finds, and any other search uses the substring or exact test with the plain term.
			if(searchTerm.isEmpty())
				model.addRow(new Object[]
				{
					pos, current});
			else
				if(regex && pattern.matcher(current).find())
					model.addRow(new Object[]
					{pos, current
					});
				else
					if(!regex && !exact && ((lowerCase) ? current.toLowerCase() : current).contains(searchTerm))
						model.addRow(new Object[]
						{pos, current
						});
					else
						if(!regex && exact && current.equals(searchTerm))
							model.addRow(new Object[]
							{pos, current
							});
							
			// Skips the string and the next string's length byte: with buffer[0] = 3 the first
			// string spans 1..3, its successor's length sits at 4, and pos becomes 1 + 3 + 1 = 5;
			// starting at 1 skips the first length byte.
			pos += current.length() + 1;
		}
	}
        
	public static void main(String args[])
	{
		try
		{
			// Switches to Nimbus when it is installed; any failure is ignored and the default look
			// stays.
			for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			{
				if("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch(Exception ex)
		{ }
		// The frame is built and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						new Main(args).setVisible(true);
					}
				});
	}
	
	/**
	 * Cells are read-only, so the table never opens an editor and its rows change only through
	 * search().
	 */
	private class TModel extends DefaultTableModel
	{
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}
}
