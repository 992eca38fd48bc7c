/*
 * Registers script functions that build and show a dialog through InputPopup. popupInit creates
 * one shared InputPopup tied to the calling script's local variables. The field functions (number,
 * text, file, combo, list, radio, checkbox, label, button) add fields to that shared dialog, and
 * popupShow displays it. The info, progress and question functions call static InputPopup methods
 * instead, so they do not need popupInit. Each function checks how many arguments it got, fills
 * the optional trailing ones in order, and keeps its defaults for any that are left out.
 */
package dk.talrozo.script;

import dk.talrozo.util.InputPopup;
import dk.talrozo.vars.Var;

import java.util.ArrayList;
import java.util.List;

public class FunctionsPopup {

	/**
	 * The dialog shared by every popup function across calls. It stays null until popupInit runs,
	 * and each popupInit replaces it. So popupShow and every field function must come after
	 * popupInit, or they dereference null.
	 */
	private static InputPopup inputPopup=null;

	/**
	 * Turns a script value into the option list for combo, list and radio inputs. An array gives
	 * one string per element, in index order; any other value gives a one-element list. For
	 * example, an array of three numbers gives three strings, the plain value "a" gives ["a"], and
	 * an empty array gives an empty list.
	 */
	private static List<String> arrayAsList(Var v) {
		List<String> list=new ArrayList<String>();
		if (v.isArray()) {
			for(int i=0;i<v.getSize();i++)
				list.add(v.get(i).asString());
		} else
			list.add( v.asString());
		return list;
	}

	/**
	 * Adds every popup function to the function table returned by Functions.gf(). This must run
	 * before a script can call any of them by name.
	 */
	public static void add() {
		Functions.gf().add(new Functions.Func("popupInit") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Takes exactly one argument, the title. Any other count is passed to
				// invalidNumberOfParams with the expected form.
				if (params.size()!=1)
					invalidNumberOfParams(script,"title");
				// Gives the new dialog the calling script's local variable table. The later field
				// functions pass variable names only as strings, so the dialog receives the
				// variable table here.
				inputPopup=new InputPopup(script.getLocalVars(), params.get(0).asString());
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupShow") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// With no arguments the dialog opens at 300,200. x and y must be given together,
				// so a single argument is rejected.
				int x=300;
				int y=200;
				switch(params.size()) {
					case 0 : break;
					case 2 : x=params.get(0).asInt();
								y=params.get(1).asInt(); break;
					default: invalidNumberOfParams(script,"{x,y}"); break;
				}
				// Passes a null owner with the chosen position to the shared dialog, so popupInit
				// must have run first.
				inputPopup.show(null,x,y);
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupShowInfo") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// With one argument the message is set and the icon stays 0; the icon can be given
				// only after a message.
				String message="";
				int icon=0;
				switch(params.size()) {
					case 1 : message=params.get(0).asString(); break;
					case 2 : message=params.get(0).asString();
								icon=params.get(1).asInt(); break;
					default: invalidNumberOfParams(script,"message{,icon}"); break;
				}
				// A static call that does not touch the shared dialog, so it works without
				// popupInit.
				InputPopup.showInfo(null,message,icon);
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupShowInfoAsync") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				int icon=0;
				// The arguments are nested: a timeout requires an icon before it, and if it is
				// omitted it stays 0.
				int timeout=0;
				switch(params.size()) {
					case 1 : message=params.get(0).asString(); break;
					case 2 : message=params.get(0).asString();
								icon=params.get(1).asInt(); break;
					case 3 : message=params.get(0).asString();
								icon=params.get(1).asInt();
								timeout=params.get(2).asInt(); break;
					default: invalidNumberOfParams(script,"message{,icon{,timeout}}"); break;
				}
				InputPopup.showInfoAsync(null,message,icon,timeout);
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupShowProgressAsync") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				// count defaults to 100 when only the message is given. Later positions are sent
				// separately through popupShowProgressSetPosition.
				int count=100;
				int timeout=0;
				switch(params.size()) {
					case 1 : message=params.get(0).asString(); break;
					case 2 : message=params.get(0).asString();
								count=params.get(1).asInt(); break;
					case 3 : message=params.get(0).asString();
								count=params.get(1).asInt();
								timeout=params.get(2).asInt(); break;
					default: invalidNumberOfParams(script,"message{,count{,timeout}}"); break;
				}
				// A static call that leaves the shared dialog untouched, like the other show
				// functions.
				InputPopup.showProgressAsync(null,message,count,timeout);
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupShowProgressSetPosition") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Takes exactly one argument, the position, as an int.
				if (params.size()!=1)
					invalidNumberOfParams(script,"position");
				// A static call, so it reaches whatever progress display InputPopup keeps, not the
				// inputPopup field.
				InputPopup.showProgressSetPosition(params.get(0).asInt());
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupShowQuestion") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				// varName and the three button labels stay null unless given, and showQuestion
				// receives those nulls as they are.
				String varName=null;
				String button1=null;
				String button2=null;
				String button3=null;
				// Three arguments are rejected because buttons come as a pair first. button3 is
				// accepted only together with button1 and button2, which makes 1, 2, 4 and 5 the
				// valid counts.
				switch(params.size()) {
					case 1 : message=params.get(0).asString(); break;
					case 2 : message=params.get(0).asString();
						 		varName=params.get(1).asString(); break;
					case 4 : message=params.get(0).asString();
							 	  varName=params.get(1).asString();
							 	  button1=params.get(2).asString();
							 	  button2=params.get(3).asString(); break;
					case 5 : message=params.get(0).asString();
							 	  varName=params.get(1).asString();
							 	  button1=params.get(2).asString();
							 	  button2=params.get(3).asString();
							 	  button3=params.get(4).asString(); break;
					default: invalidNumberOfParams(script,"message{,varName{,button1,button2{,button3}}}"); break;
				}
				// The only function in this set that returns a value. The int from showQuestion is
				// wrapped with Var.createValue, while every other function returns null.
				int i=InputPopup.showQuestion(null,script.getLocalVars(),message,varName,button1,button2,button3);
				return Var.createValue(i);
			}
		});

		Functions.gf().add(new Functions.Func("popupNumber") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// The lower bound is -Double.MAX_VALUE rather than Double.MIN_VALUE, because
				// MIN_VALUE is the smallest positive double. The default range is therefore the
				// whole finite range, both negative and positive.
				double min=-Double.MAX_VALUE;
				double max=Double.MAX_VALUE;
				String tip=null;
				// min and max come only as a pair, so 3 arguments are rejected, and a tip needs
				// both of them. For example, ("Volt","v",0,5) sets the range 0 to 5 with no tip.
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
								varName=params.get(1).asString(); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asDouble();
								max=params.get(3).asDouble(); break;
					case 5 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asDouble();
								max=params.get(3).asDouble();
								tip=params.get(4).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,min,max{,tip}}"); break;
				}
				inputPopup.addNumberInput(message,varName,min,max,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupNumberInt") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// The integer variant defaults to the full long range and reads its bounds with
				// asLong, so fractional bounds are converted by Var.
				long min=Long.MIN_VALUE;
				long max=Long.MAX_VALUE;
				String tip=null;
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
								varName=params.get(1).asString(); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asLong();
								max=params.get(3).asLong(); break;
					case 5 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asLong();
								max=params.get(3).asLong();
								tip=params.get(4).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,min,max{,tip}}"); break;
				}
				// Adds to the shared dialog; the field appears only when popupShow is called
				// later.
				inputPopup.addNumberIntInput(message,varName,min,max,tip);
				return null;
			}
		});
		
		Functions.gf().add(new Functions.Func("popupNumberList") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// Same range defaults as popupNumber, for the list variant.
				double min=-Double.MAX_VALUE;
				double max=Double.MAX_VALUE;
				String tip=null;
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
								varName=params.get(1).asString(); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asDouble();
								max=params.get(3).asDouble(); break;
					case 5 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asDouble();
								max=params.get(3).asDouble();
								tip=params.get(4).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,min,max{,tip}}"); break;
				}
				inputPopup.addNumberListInput(message,varName,min,max,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupNumberIntList") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// Same long range defaults as popupNumberInt, for the integer list variant.
				long min=Long.MIN_VALUE;
				long max=Long.MAX_VALUE;
				String tip=null;
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
								varName=params.get(1).asString(); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asLong();
								max=params.get(3).asLong(); break;
					case 5 : message=params.get(0).asString();
								varName=params.get(1).asString();
								min=params.get(2).asLong();
								max=params.get(3).asLong();
								tip=params.get(4).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,min,max{,tip}}"); break;
				}
				inputPopup.addNumberIntListInput(message,varName,min,max,tip);
				return null;
			}
		});

		
		Functions.gf().add(new Functions.Func("popupText") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// maxLength is 100 unless a third argument gives it. A tip needs maxLength before
				// it, so valid counts are 2, 3 and 4.
				int maxLength=100;
				String tip=null;
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
								varName=params.get(1).asString(); break;
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								maxLength=params.get(2).asInt();  break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								maxLength=params.get(2).asInt();
								tip=params.get(3).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,maxLength{,tip}}"); break;
				}
				// Adds a text field to the shared dialog under varName.
				inputPopup.addTextInput(message,varName,maxLength,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupFilename") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// tip stays null when only the text and varName are given.
				String tip=null;
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
								varName=params.get(1).asString(); break;
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								tip=params.get(2).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,tip}"); break;
				}
				inputPopup.addFilenameInput(message,varName,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupFile") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// Defaults are a null path, a null ext, load false and no tip. Each later argument
				// needs all earlier ones. For example, 4 arguments set path and ext but leave load
				// false, and load can only be set together with both.
				String path=null;
				String ext=null;
				boolean load=false;
				String tip=null;
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
								varName=params.get(1).asString(); break;
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								path=params.get(2).asString(); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								path=params.get(2).asString();
								ext=params.get(3).asString(); break;
					case 5 : message=params.get(0).asString();
								varName=params.get(1).asString();
								path=params.get(2).asString();
								ext=params.get(3).asString();
								// load is read with asBoolean, so how a script value counts as
								// true is decided by Var.
								load=params.get(4).asBoolean(); break;
					case 6 : message=params.get(0).asString();
								varName=params.get(1).asString();
								path=params.get(2).asString();
								ext=params.get(3).asString();
								load=params.get(4).asBoolean();
								tip=params.get(5).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,path{,ext{,load{,tip}}}}"); break;
				}
				inputPopup.addFileInput(message,varName,path,ext,load,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupCombo") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// Starts empty, but every accepted count replaces it through arrayAsList; it stays
				// empty only on the invalid-count branch.
				List<String> selections=new ArrayList<String>();
				String tip=null;
				switch(params.size()) {
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								// arrayAsList also accepts a single non-array value, which becomes
								// a one-option combo.
								selections=arrayAsList(params.get(2)); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								selections=arrayAsList(params.get(2));
								tip=params.get(3).asString(); break;
					default: invalidNumberOfParams(script,"text,varName,list{,tip}"); break;
				}
				// Adds a combo box to the shared dialog, with selections in the order arrayAsList
				// produced.
				inputPopup.addComboboxInput(message,varName,selections,tip);
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupList") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// lines defaults to 4. A tip needs lines before it, so valid counts are 3, 4 and
				// 5.
				int lines=4;
				List<String> selections=new ArrayList<String>();
				String tip=null;
				switch(params.size()) {
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								selections=arrayAsList(params.get(2)); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								selections=arrayAsList(params.get(2));
								lines=params.get(3).asInt(); break;
					case 5 : message=params.get(0).asString();
								varName=params.get(1).asString();
								selections=arrayAsList(params.get(2));
								lines=params.get(3).asInt();
								tip=params.get(4).asString(); break;
					default: invalidNumberOfParams(script,"text,varName,list{,lines{,tip}}"); break;
				}
				// Adds a list field to the shared dialog, with the options and the line count.
				inputPopup.addListInput(message,varName,selections,lines,tip);
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("popupRadio") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// As in popupCombo, the list is always replaced when the argument count is valid.
				List<String> selections=new ArrayList<String>();
				String tip=null;
				switch(params.size()) {
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								selections=arrayAsList(params.get(2)); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								selections=arrayAsList(params.get(2));
								tip=params.get(3).asString(); break;
					default: invalidNumberOfParams(script,"text,varName,list{,tip}"); break;
				}
				// Adds a radio group to the shared dialog, with one option per string in
				// selections.
				inputPopup.addRadioInput(message,varName,selections,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupCheckbox") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				String varName="";
				// tip stays null when only the text and varName are given.
				String tip=null;
				switch(params.size()) {
					case 2 : message=params.get(0).asString();
						 		varName=params.get(1).asString(); break;
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								tip=params.get(2).asString(); break;
					default: invalidNumberOfParams(script,"text,varName{,tip}"); break;
				}
				// Adds a checkbox to the shared dialog under varName.
				inputPopup.addCheckboxInput(message,varName,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupLabel") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String message="";
				// varName here defaults to the empty string, not to null as in popupButton. A
				// label is the only field type that accepts the text alone.
				String varName="";
				String tip=null;
				switch(params.size()) {
					case 1 : message=params.get(0).asString(); break;
					case 2 : message=params.get(0).asString(); 
						 		varName=params.get(1).asString(); break;
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								tip=params.get(2).asString(); break;
					default: invalidNumberOfParams(script,"text{,varName{,tip}}"); break;
				}
				// Adds a label to the shared dialog, with an empty varName unless one was given.
				inputPopup.addLabelInput(message,varName,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupButton") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// With no arguments the button is labelled "Ok", with a null varName and no tip.
				String message="Ok";
				String varName=null;
				String tip=null;
				switch(params.size()) {
					case 0 : break;
					case 1 : message=params.get(0).asString(); break;
					case 2 : message=params.get(0).asString(); 
						 		varName=params.get(1).asString(); break;
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								tip=params.get(2).asString(); break;
					default: invalidNumberOfParams(script,"{text{,varName{,tip}}}"); break;
				}
				// Calls the three-argument addButton overload, without a cancel label.
				inputPopup.addButton(message,varName,tip);
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("popupButtons") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Defaults are the labels "Ok" and "Cancel". The cancel label must be given before
				// a tip, so valid counts run from 0 to 4.
				String message="Ok";
				String varName=null;
				String cancel="Cancel";
				String tip=null;
				switch(params.size()) {
					case 0 : break;
					case 1 : message=params.get(0).asString(); break;
					case 2 : message=params.get(0).asString(); 
						 		varName=params.get(1).asString(); break;
					case 3 : message=params.get(0).asString();
								varName=params.get(1).asString();
								cancel=params.get(2).asString(); break;
					case 4 : message=params.get(0).asString();
								varName=params.get(1).asString();
								cancel=params.get(2).asString();
								tip=params.get(3).asString(); break;
					default: invalidNumberOfParams(script,"{text{,varName{,cancelText{,tip}}}}"); break;
				}
				// Calls the four-argument addButton overload, which differs from popupButton by
				// carrying the cancel label.
				inputPopup.addButton(message,varName,cancel,tip);
				return null;
			}
		});
	}

}
