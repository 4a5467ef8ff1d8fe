/*
 * Builds Android background drawables from a gradient description given either as one
 * whitespace-separated string or as a map. A string is read as type, orientation and then colors,
 * and yields a GradientDrawable. A map supplies type, tile mode, coordinate and color entries, and
 * yields a rectangle ShapeDrawable whose paint gets a LinearGradient shader, with fractional
 * coordinates scaled by the frame's width and height. Private helpers turn keywords into
 * orientation, tile mode and shader, and inputs with too few tokens or the wrong coordinate count
 * return null.
 */
package com.hp.eos.android.utils;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;

import com.hp.eos.android.adapter.ERect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class GradientUtils {

	private final static String TAG = GradientUtils.class.getSimpleName();

	public static Drawable getGradientDrawableFromObject(Object background,
			ERect frame) {
		if (background == null)
			return null;

		if (background instanceof String) {
			String backgroundString = (String) background;
			backgroundString = backgroundString.trim();

			if (StringUtils.isNotEmpty(backgroundString)) {
				String[] strArray = backgroundString.split("\\s+");
				// Type, orientation and at least two colors are needed, so "linear top #FF0000"
				// (three tokens) returns null.
				if (strArray.length < 4)
					return null;

				String gradientType = strArray[0];
				String gradientOrientation = strArray[1];

				// Colors start at token 2, so "linear left #000000 #FFFFFF" gives a two-element
				// array.
				int[] colorList = new int[strArray.length - 2];
				for (int i = 0; i < strArray.length; i++) {

					Log.d(TAG, strArray[i]);

					if (i < 2) {
						continue;
					} else {
						try {
							colorList[i - 2] = Color.parseColor(strArray[i]);
						} catch (IllegalArgumentException e) {
							// A color that fails to parse leaves its slot at the int default 0,
							// which is fully transparent, instead of aborting the gradient.
							Log.e(TAG, "Unknown color: " + strArray[i]);
						}
					}

				}

				GradientDrawable gradient = new GradientDrawable(
						getOrientation(gradientOrientation), colorList);
				// Only "linear" returns a drawable here; "radial" or any other type falls through
				// to the final return of null.
				if (gradientType.equalsIgnoreCase("linear")) {
					gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					return gradient;
				} else if (gradientType.equalsIgnoreCase("radial")) {
					// radial gradients are not supported, nothing is returned
				}
			}

		} else if (background instanceof Map) {
			Map values = (Map) background;

			/*
			 * get type.
			 */
			String gradient_type = (String) values.get("type");

			// A missing or unrecognised type becomes linear, while "sweep" and "radical" are kept
			// but later get no shader.
			if (gradient_type == null
					|| getGradientType(gradient_type) == false) {
				gradient_type = "linear";
			}

			/*
			 * Shader.TileMode
			 */
			String gradient_mode = (String) values.get("mode");
			// CLAMP applies when no mode is given; getShaderTileMode also falls back to it for
			// unknown names.
			Shader.TileMode mode = Shader.TileMode.CLAMP;
			if (gradient_mode != null) {
				mode = getShaderTileMode(gradient_mode);
			}

			/*
			 * coords
			 */
			float[] coords = null;
			Object coord = values.get("coordinate");
			// x values sit at even indices and are scaled by width, y values at odd indices by
			// height, so "0.5 0.0 0.5 1.0" on a 200x100 frame gives 100,0,100,100, a vertical line
			// through the center.
			if (coord instanceof String) {
				String coord_str = (String) coord;
				if (coord_str == null || coord_str.trim().length() == 0)
					return null;

				String[] strArray = coord_str.split("\\s+");

				// "0.5 0.0 0.5 1.0"
				if (strArray == null || strArray.length != 4)
					return null;

				coords = new float[strArray.length];
				for (int i = 0; i < strArray.length; i++) {
					if (i == 0 || i == 2) {
						// The frame is only read in the map path, so it must be non-null there
						// even though the string path ignores it.
						coords[i] = Float.parseFloat(strArray[i])
								* frame.width;
					} else {
						coords[i] = Float.parseFloat(strArray[i])
								* frame.height;
					}
					Log.d(TAG, "coordinates[i] " + coords[i]);
				}
			} else {
				if (coord instanceof List) {
					ArrayList t_list = (ArrayList) coord;

					if (t_list == null || t_list.size() != 4) {
						return null;
					}

					coords = new float[t_list.size()];
					for (int i = 0; i < t_list.size(); i++) {

						if (i == 0 || i == 2) {
							// Each element goes through toString before parsing, so numbers and
							// numeric strings are both accepted.
							coords[i] = Float.parseFloat(t_list.get(i)
									.toString()) * frame.width;
						} else {
							coords[i] = Float
									.parseFloat(t_list.get(i).toString())
									* frame.height;
						}
						Log.d(TAG, "coordinates[i] " + coords[i]);
					}
				}
			}
			// A coordinate value that is neither a string nor a list leaves coords null and ends
			// with no drawable.
			if (coords == null)
				return null;

			/*
			 * colorList
			 */
			int[] colorList = null;
			Object color = values.get("color");
			if (color instanceof String) {
				String color_str = (String) color;

				if (color_str == null || color_str.trim().length() == 0) {
					return null;
				}

				String[] strArray = color_str.split("\\s+");
				// A gradient needs at least two colors, so a single color returns null.
				if (strArray == null || strArray.length < 2)
					return null;

				colorList = new int[strArray.length];
				for (int i = 0; i < strArray.length; i++) {
					try {
						colorList[i] = Color.parseColor(strArray[i]);
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "Unknown color: " + strArray[i]);
					}

					Log.d(TAG,
							"colors[i] " + Integer.toHexString(colorList[i]));
				}
			} else {
				if (color instanceof List) {
					List t_list = (ArrayList) color;

					if (t_list == null || t_list.size() < 2) {
						return null;
					}

					colorList = new int[t_list.size()];
					for (int i = 0; i < t_list.size(); i++) {
						Object itemColor = t_list.get(i);
						// Items that are neither String nor Double leave their slot at 0, which is
						// transparent.
						if (itemColor instanceof String) {
							try {
								colorList[i] = Color.parseColor(t_list.get(i)
										.toString());
							} catch (IllegalArgumentException e) {
								Log.e(TAG,
										"Unknown color: "
												+ t_list.get(i).toString());
							}

						} else if (itemColor instanceof Double) {

							// Numeric colors arrive as Double; longValue truncates any fraction.
							int c = (int) ((Double) itemColor).longValue();

							Log.d(TAG, "item is Double " + Integer.toHexString(c));

							// small values carry no alpha, make them opaque
							if ((c & 0xFF000000) == 0) {
								c = 0xFF000000 | ((Double) itemColor)
										.intValue();
							}

							colorList[i] = c;
						}

						Log.d(TAG,
								"colors[i] " + Integer.toHexString(colorList[i]));
					}
				}
			}
			if (colorList == null)
				return null;

			/*
			 * make gradient.
			 */
			Shader shader = null;
			ShapeDrawable shape_drawable = new ShapeDrawable(new RectShape());

			// Non-linear types leave the shader null, so the returned ShapeDrawable paints with
			// its default paint.
			if (gradient_type.equalsIgnoreCase("linear")) {
				shader = makeLinear(coords, colorList, mode);
			}

			if (shader != null)
				shape_drawable.getPaint().setShader(shader);

			return shape_drawable;
		}
		return null;
	}

	private static Shader makeLinear(float[] coord, int[] colors,
			android.graphics.Shader.TileMode mode) {
		// Passing null positions spreads the colors evenly from the start point to the end point.
		return new LinearGradient(coord[0], coord[1], coord[2], coord[3],
				colors, null, mode);
	}

	private static Shader.TileMode getShaderTileMode(String gradient_mode) {
		// Matching ignores case, so "Repeat" and "REPEAT" both select REPEAT.
		if (gradient_mode.equalsIgnoreCase("clamp")) {
			return Shader.TileMode.CLAMP;
		} else if (gradient_mode.equalsIgnoreCase("repeat")) {
			return Shader.TileMode.REPEAT;
		} else if (gradient_mode.equalsIgnoreCase("mirror")) {
			return Shader.TileMode.MIRROR;
		}

		return Shader.TileMode.CLAMP;
	}

	private static boolean getGradientType(String gradient_type) {

		// Reports whether the name is one of the three accepted words, compared without regard to
		// case.
		if (gradient_type.equalsIgnoreCase("linear")
				|| gradient_type.equalsIgnoreCase("sweep")
				|| gradient_type
						.equalsIgnoreCase("radical")) {
			return true;
		} else {
			return false;
		}

	}

	private static GradientDrawable.Orientation getOrientation(String gradientOrientation) {
		// Each name is the side the gradient starts from, so "top" runs top to bottom, and
		// anything unrecognised also gives TOP_BOTTOM.
		if (gradientOrientation.equalsIgnoreCase("top")) {
			return GradientDrawable.Orientation.TOP_BOTTOM;
		} else if (gradientOrientation.equalsIgnoreCase("bottom")) {
			return GradientDrawable.Orientation.BOTTOM_TOP;
		} else if (gradientOrientation.equalsIgnoreCase("left")) {
			return GradientDrawable.Orientation.LEFT_RIGHT;
		} else if (gradientOrientation.equalsIgnoreCase("right")) {
			return GradientDrawable.Orientation.RIGHT_LEFT;
		} else if (gradientOrientation.equalsIgnoreCase("top-left")) {
			return GradientDrawable.Orientation.TL_BR;
		} else if (gradientOrientation.equalsIgnoreCase("bottom-right")) {
			return GradientDrawable.Orientation.BR_TL;
		} else if (gradientOrientation.equalsIgnoreCase("top-right")) {
			return GradientDrawable.Orientation.TR_BL;
		} else if (gradientOrientation.equalsIgnoreCase("bottom-left")) {
			return GradientDrawable.Orientation.BL_TR;
		}

		return GradientDrawable.Orientation.TOP_BOTTOM;
	}

}
