/*
 * Registers the script colour functions: color builds a java.awt.Color from a name or from RGB or
 * RGBA integers, while colorBlendHSV and colorBlend mix two colours by a percentage, in HSV and
 * through ColorUtil.
 */
package dk.talrozo.script;

import dk.talrozo.color.ColorHSV;
import dk.talrozo.color.ColorUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.util.List;

public class FunctionsColor {

	public static void add() {

		Functions.gf().add(new Functions.Func("color") { 
			public Var execute(Script script, List<Var> params) { 
		      switch(params.size()) {
		        // A colour argument is returned as is, and any other single argument is treated as
		        // a colour name. Integer components go to java.awt.Color, which throws
		        // IllegalArgumentException outside 0 to 255.
		        case 1: if(params.get(0).isColor()) return params.get(0); else return Var.createValue(ColorUtil.nameToColor(params.get(0).asString()));
		        case 3: return Var.createValue(new Color(params.get(0).asInt(), params.get(1).asInt(), params.get(2).asInt()));
		        case 4: return Var.createValue(new Color(params.get(0).asInt(), params.get(1).asInt(), params.get(2).asInt(), params.get(3).asInt()));
		      }
		      invalidNumberOfParams(script, "name or r,g,b or r,g,b,a");
		      // Not reached, because invalidNumberOfParams throws.
		      return null;
		    }
		  });

		  Functions.gf().add(new Functions.Func("colorBlendHSV") { 
			  public Var execute(Script script, List<Var> params) { 
			    if(params.size() != 3) { invalidNumberOfParams(script, "fromColor,toColor,pct"); }
			    ColorHSV c1 = new ColorHSV(params.get(0).asColor());
			    ColorHSV c2 = new ColorHSV(params.get(1).asColor());
			    int pct = params.get(2).asInt();
			    // Each HSV component is weighted 100-pct for the first colour and pct for the
			    // second.
			    return Var.createValue(new ColorHSV((c1.getH() * (100 - pct) + c2.getH() * pct) / 100, (c1.getS() * (100 - pct) + c2.getS() * pct) / 100, (c1.getV() * (100 - pct) + c2.getV() * pct) / 100).getRGB());
			  }
			});

			Functions.gf().add(new Functions.Func("colorBlend") { 
				public Var execute(Script script, List<Var> params) { 
					if(params.size() != 3) { invalidNumberOfParams(script, "fromColor,toColor,pct"); }
					// The percentage is turned into a fraction before blending, so 25 passes 0.25.
					Color color = ColorUtil.blend(params.get(0).asColor(), params.get(1).asColor(), params.get(2).asDouble() / 100);
					return Var.createValue(color);
				}
			});
	}
}
