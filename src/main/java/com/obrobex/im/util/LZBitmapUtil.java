/*
 * Decodes image files into bitmaps, shrinks them by sampling or by rescaling, turns them upright
 * using the EXIF orientation, and writes them back out as PNG or JPEG. It also converts a bitmap
 * to bytes and rotates a bitmap by any angle. The file-writing methods follow one path: decode
 * through getImageWithSizeLimit, getImageWithTargetWidthAndHeight or readBitMap, rotate by the
 * angle from getPicRotate, encode to the target file, then recycle the bitmap in finally. Decoding
 * borrows a scratch buffer from LZImApplication for inTempStorage and hands it back with
 * recycleLZbitmapUtilBytes. The writers catch their own failures and report them through the
 * return value, while readBitMap declares throws Exception.
 */
package com.obrobex.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import com.obrobex.im.common.LZImApplication;

import dalvik.system.VMRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.net.io.Util;

/**
 *@ClassName LZBitmapUtil
 * @类说明    图像压缩处理Util类
 *
 **/
public class LZBitmapUtil {
	
	private static final String TAG = "LZBitmapUtil";
	
	/**
	 * @Title convertBitmapToBytes
	 * @中文名 把bitmap转换到变成byte数组
	 */
	public static byte[] convertBitmapToBytes(Bitmap bitmap) {
		byte[] bytes = null;

		// From API 14 the result is the raw pixel memory, not an encoded image, so the caller must
		// keep the width, height and config to rebuild it. The buffer size rowBytes × height
		// includes any row padding; for example, a 100×50 ARGB_8888 bitmap with 400 row bytes
		// gives 20000 bytes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// API Level 14 以上不压缩
			ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
			bitmap.copyPixelsToBuffer(buffer);
			bytes = buffer.array();
		} else {
			// API Level 14 以下进行压缩
			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
			// Below API 14 the bytes are instead a complete JPEG stream at quality 100, so alpha
			// is lost and the two branches produce byte layouts that are not interchangeable.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			bytes = baos.toByteArray();
		}

		return bytes;
	}
	/**
	 * @Title cmpressImage
	 * @中文名  根据指定的图像路径和大小来缩放图片
	 * @param  filePath
	 * @param  toPath
	 * @param  height
	 * @param  width
	 * @param  maxSize
	 * @return 保存后的图像路径，失败时为空字符串
	 */
	public static String cmpressImage(String filePath, String toPath, int height, int width,int maxSize) {
	    Bitmap bit = null;
	    String imgSavePath = "";
	    try {
	        // The width is passed before the height here, matching getImageWithSizeLimit's
	        // parameter order, and isScale is true, so the file is subsampled while it is decoded
	        // rather than scaled afterwards.
	        bit = getImageWithSizeLimit(filePath, width, height, true);
			if (bit != null) {
				int nw = bit.getWidth();
				int nh = bit.getHeight();
	            String toPathTmp = toPath;
	            // The {width} and {height} placeholders take the decoded bitmap's real size; for
	            // example, "/x/img_{width}x{height}.jpg" with a 640×480 result becomes
	            // "/x/img_640x480.jpg".
	            toPathTmp = toPathTmp.replace("{width}", nw + "");
	            toPathTmp = toPathTmp.replace("{height}", nh + "");
	            File fileTo = new File(toPathTmp);
	            FileOutputStream out = new FileOutputStream(fileTo);			    
			    // The format follows the source path's suffix, and the check is case-sensitive, so
			    // ".PNG" is written as JPEG. PNG encoding is lossless and ignores the quality
			    // value.
			    if (filePath.endsWith("png") || filePath.endsWith("bmp")) {
			    	bit.compress(Bitmap.CompressFormat.PNG, 80, out);
			    } else {
			    	bit.compress(Bitmap.CompressFormat.JPEG, 80, out);
			    }
			    out.flush();
			    out.close();			    
			    imgSavePath = toPathTmp;
			}
		} catch (Exception e) {
			// An empty string means failure. It is also returned when decoding gives null, because
			// imgSavePath is then never set.
			imgSavePath = "";
		} finally {
			if ((bit != null) && (!bit.isRecycled())) {
				bit.recycle();
			}
		}
	    return imgSavePath;
	}
	/**
	 * @Title cmpressImage
	 * @中文名 按类型压缩图像并保存到目标路径
	 * @描述  重载原功能，新增参数type
	 * @param file：图像原文件
	 * @param filePath //拍照指定的存放文件路径
	 * @param toPath //目标路径
	 * @param type //1 HD，2 HQ， 3 LQ
	 * 
	 **/
	public static String cmpressImage(File file, String filePath, String toPath,int type) {

	    System.gc();
	    // The size that picks the quality tier and the decode config is taken from file, while the
	    // pixels are read from filePath.
	    long fileFrom = file.length();
	    String imgSavePath = "";
	    Bitmap bit = null;
	    File fileTo = new File(toPath);
	    FileOutputStream out = null;
	    Matrix matrix = null;
	    int quality = 100;
	    Bitmap tressBmp = null;
	    try {
	        // Types 1 and 2 shrink the image to fixed limits. Any other type keeps the full
	        // decoded size.
	        bit = getImageWithTargetWidthAndHeight(filePath, type, fileFrom);
			// 按文件大小选择压缩品质
			if (fileFrom >= (1024 * 1024)) {
				if (LZImApplication.SDK_VERSION >= 10) {
					quality = 80;
				} else {
					quality = 80;
				}
			} else {
				long fileFromLenth = fileFrom / 1024;
				if (fileFromLenth > 50) {
					quality = 70;
				} else if (fileFromLenth > 20) {
					quality = 90;
				} else {
					// 20k以下不压缩
					quality = 100;
				}
			}
			int degree = getPicRotate(filePath);	        
			L.d(TAG, "图像旋转角度为: " + degree);
			// Rotation produces a new bitmap, and bit is reassigned to it so that the write and
			// the recycle in finally act on the rotated image.
			if (degree != 0 && bit != null) {
				matrix = new Matrix();
				int w = bit.getWidth();
				int h = bit.getHeight();            
				matrix.setRotate(degree);
				tressBmp = Bitmap.createBitmap(bit, 0, 0, w, h, matrix,true);
				bit = tressBmp;
			}
	        // If decoding returned null, the compress call below throws a NullPointerException,
	        // the catch handles it, and "" is returned.
	        out = new FileOutputStream(fileTo);
			if (filePath.endsWith("png") || filePath.endsWith("bmp")) {
				bit.compress(Bitmap.CompressFormat.PNG, quality, out);
			} else {
				bit.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
	        
			// The path is set before flush and close, but a failure in either one still reaches
			// the catch and resets it to "".
			imgSavePath = toPath;
			out.flush();
			out.close();
		} catch (Exception e) {
			imgSavePath = "";
			e.printStackTrace();
		} finally {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
				bit = null;
				System.gc();
			}
			// This closes the stream on the path where compress threw before the explicit close.
			Util.closeQuietly(out);
		}
	    return imgSavePath;
	}

	/**
	 * 如果savedTargetPath存在，会覆盖。
	 * 
	 * @param context
	 * @param bitmap
	 * @param savedTargetPath
	 * @param fileMagicName
	 * @return 保存成功时为目标路径，否则为null
	 */
	public static String saveBitmapWithTargetPath(Context context, Bitmap bitmap,
			String savedTargetPath, String fileMagicName) {

		String imgSavePath = null;
		File fileTo = new File(savedTargetPath);

		if (fileTo.exists()) {
			fileTo.delete();
		}

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(fileTo);

			// The output is always PNG at 100 whatever the target path's extension, so no quality
			// is lost.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.flush();

			// The path is returned only after the flush succeeds. Any exception leaves null.
			imgSavePath = savedTargetPath;

		} catch (Exception e) {
			L.d(TAG, "图像本地存储失败，异常信息为: " + e.getMessage());
		} finally {
			// The caller's bitmap is recycled on success and on failure alike, so it must not be
			// used after this call.
			if ((bitmap != null) && (!bitmap.isRecycled())) {
				bitmap.recycle();
			}
			Util.closeQuietly(out);
		}
		return imgSavePath;
	}

	/**
	 * 
	 * @param filePath
	 *            //生成的原图片文件路径
	 * @param toPath
	 *            //目标路径
	 * @return 目标路径
	 */
	public static String processTakePhoto2(String filePath, String toPath) {
		File file = new File(filePath);
		Bitmap bitmap = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
			// readBitMap decodes at full size in RGB_565 with no subsampling. Closing fs is left
			// to the finally block here.
			bitmap = readBitMap(fs);
			// 获取图像旋转角度
			int degree = getPicRotate(filePath);
			L.d(TAG, "图像旋转角度为: " + degree);
			if (degree != 0 && bitmap != null) {
				Matrix m = new Matrix();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				m.setRotate(degree); // 旋转angle度
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m,
						true);// 从新生成图片
			}
			// A null decode writes nothing, yet toPath is still returned.
			if (null != bitmap) {
				File fileTo = new File(toPath);
				FileOutputStream out = null;

				out = new FileOutputStream(fileTo);
				if (filePath.endsWith("png") || filePath.endsWith("bmp")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				out.flush();
				out.close();

			}
		} catch (Exception e) {
			// toPath is returned even on failure, so the return value cannot tell a caller whether
			// the file was written.
			return toPath;
		} finally {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			Util.closeQuietly(fs);
			System.gc();
		}
		return toPath;
	}

	/**
	 * @Title processTakePhoto
	 * @中文名 压缩拍照的路径
	 * 
	 * @param filePath
	 *            //生成的原图片文件路径
	 * @param toPath
	 *            //目标路径
	 * @param type
	 *            //图像类型，为3时不降低压缩品质
	 **/
	public static String processTakePhoto(String filePath, String toPath, int type) {
		File file = new File(filePath);
		Bitmap bitmap = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
			bitmap = readBitMap(fs);
			// 获取图像旋转角度
			int degree = getPicRotate(filePath);
			L.d(TAG, "图像旋转角度为: " + degree);
			if (degree != 0 && bitmap != null) {
				Matrix m = new Matrix();
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				m.setRotate(degree); // 旋转angle度
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m,
						true);// 从新生成图片
			}

			int quality = 100;
			// Type 3 keeps quality 100. Other types use tiers based on the source size, where at
			// least 1 MiB drops to 30; for example, a 2000000-byte photo is written at quality 30.
			if (type != 3) {
				long fileFrom = file.length();

				if (fileFrom >= (1024 * 1024)) {
					quality = 30;
				} else {
					long fileFromLenth = fileFrom / 1024;
					if (fileFromLenth > 50) {
						quality = 70;
					} else if (fileFromLenth > 20) {
						quality = 90;
					} else {
						// 20k以下不压缩
						quality = 100;
					}
				}
			}

			if (null != bitmap) {
				File fileTo = new File(toPath);
				FileOutputStream out = null;

				out = new FileOutputStream(fileTo);
				if (filePath.endsWith("png") || filePath.endsWith("bmp")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				}
				out.flush();
				out.close();

			}
		} catch (Exception e) {
			L.d(TAG, "图像转换压缩存储失败");
			return toPath;
		} finally {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			Util.closeQuietly(fs);
			System.gc();
		}
		return toPath;
	}

	/**
	 * @Title getPicRotate
	 * @中文名 读取图片属性：获取图像角度值
	 * @描述 因为图片旋转的角度不一样，所以需要判断图像的角度
	 * @param path:输入参数为图像路径
	 * @return 返回图像旋转角度
	 * @type 低
	 **/
	private static int getPicRotate(String path) {
		int degree = 0;
		ExifInterface exifInterface = null;
		try {
			// An unreadable file or EXIF block is treated as upright and gives 0.
			exifInterface = new ExifInterface(path);
		} catch (IOException e) {
			L.d(TAG, "读取图像旋转角度失败，异常信息为: " + e.getMessage());
			return degree;
		}
		// A missing orientation tag defaults to normal. Only the three pure rotations are mapped,
		// so flipped and transposed orientations also give 0.
		int orientation = exifInterface.getAttributeInt(
				ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		default:
			break;
		}
		return degree;
	}

	 /**
	    * @Title getImageWithSizeLimit
	    * @中文名 生成缩略图
	    *
	    * @type 低
	    *
	    */
	public static Bitmap getImageWithSizeLimit(String filePath,int targetWidth,int targetHeight, boolean isScale) {
		File file = new File(filePath);
		Bitmap bmp = null;
		FileInputStream fs = null;

		try {
			// If the file cannot be opened, the method returns null before any decoding.
			fs = new FileInputStream(file);

		} catch (Exception e) {
			return null;
		}
		try {

			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

			// The first pass decodes only the bounds and fills outWidth and outHeight. The stream
			// opened above is kept for the second, full decode.
			bmpFactoryOptions.inJustDecodeBounds = true;

			bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bmpFactoryOptions.inPurgeable = true;
			bmpFactoryOptions.inInputShareable = true;
			bmpFactoryOptions.inTempStorage = LZImApplication
					.getLZbitmapUtilBytes();
			BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

			L.d(TAG, "图像原始宽度为:" + bmpFactoryOptions.outWidth);
			L.d(TAG, "图像原始高度为:" + bmpFactoryOptions.outHeight);
			int widthRatio = 1;
			int heightRatio = 1;

			float widthFactor = 1;
			float heightFactor = 1;

			// A density factor applies only when both densities are positive; otherwise it stays
			// 1.
			if (bmpFactoryOptions.inTargetDensity > 0
					&& bmpFactoryOptions.inDensity > 0) {
				widthFactor = ((float) bmpFactoryOptions.inTargetDensity)
						/ ((float) bmpFactoryOptions.inDensity);
				heightFactor = widthFactor;

			}

			// A target of -1 means no limit on that side and fixes its ratio at 2.
			if (targetHeight == -1) {
				heightRatio = 2;
			} else {
				// The ratio is round((outHeight × factor + 0.5) / target); for example, a height
				// of 3000 with a target of 800 gives round(3.75) = 4.
				heightRatio = (int) Math
						.round((bmpFactoryOptions.outHeight * heightFactor + 0.5)
								/ (float) targetHeight);
			}
			if (targetWidth == -1) {
				widthRatio = 2;
			} else {
				widthRatio = (int) Math
						.round((bmpFactoryOptions.outWidth * widthFactor + 0.5)
								/ (float) targetWidth);
			}

			// 任一比例不小于1时按较大的比例采样
			if (isScale && (heightRatio >= 1 || widthRatio >= 1)) {
				heightRatio = heightRatio > widthRatio ? heightRatio
						: widthRatio;
				heightRatio = (int) Math.ceil(heightRatio / 2.0);

				bmpFactoryOptions.inSampleSize = heightRatio;
			}

			bmpFactoryOptions.inJustDecodeBounds = false;
			// The second pass reuses the already-open stream's descriptor with the same options,
			// now with the sample size.
			if (fs != null) {
				bmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,
						bmpFactoryOptions);
			}

			if (fs != null) {
				fs.close();
			}
			LZImApplication.recycleLZbitmapUtilBytes();
			System.gc();
			// Any exception during either pass ends in the null return below.
			return bmp;
		} catch (Exception e) {

		}
		return null;
	}

	  /**
      * @Title getImageWithTargetWidthAndHeight
      * @中文名 按质量和图片像素大小生成bitmap对象
      *
      * @param filePath //图像绝对路径
      * @param type //1为HD，2是HQ,3为LD
      * @param fileFrom //文件大小
      * @type 低
      *
      */
    public static Bitmap getImageWithTargetWidthAndHeight(String filePath,int type, long fileFrom) {
        Bitmap bit = null;
        // This asks the runtime for a 0.65 target heap utilization before a full-size decode.
        VMRuntime.getRuntime().setTargetHeapUtilization(0.65f);
        File file = new File(filePath);
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. It is used on SDK 10 and below,
        // and for files over 10 MiB on newer versions.
        if (LZImApplication.SDK_VERSION <= 10) {
            bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        } else {
            if (fileFrom > (10 * 1024 * 1024)) {
                // 10M以上用RGB_565
                bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
        }
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
            bmpFactoryOptions.inJustDecodeBounds = true;
            bmpFactoryOptions.inPurgeable = true;
            bmpFactoryOptions.inInputShareable = true;
            bmpFactoryOptions.inTempStorage = LZImApplication
                    .getLZbitmapUtilBytes();

            int originWidth = bmpFactoryOptions.outWidth;
            int originHeight = bmpFactoryOptions.outHeight;

            // 重新设置为false
            bmpFactoryOptions.inJustDecodeBounds = false;

            if (fs != null) {
                bit = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,
                        bmpFactoryOptions);
            }

            // A null decode makes getWidth throw. The catch then returns the null bit.
            int nw = bit.getWidth();
            int nh = bit.getHeight();
            LZImApplication.recycleLZbitmapUtilBytes();
            System.gc();

            if (fs != null) {
                fs.close();
            }

            // The scaling targets depend on the type and the file size. Over 10 MiB, both types
            // shrink each side to 1/3 on SDK 10 and below, or to 1/2 on newer versions. Below
            // that, the image is fitted into a box oriented to match it.
            switch (type) {
            case 2:
                L.d(TAG, "图像原始宽度为:" + nw);
                L.d(TAG, "图像原始高度为:" + nh);
                if (fileFrom >= (1024 * 1024)) {
                    // For example, a 4000×3000 image on a newer SDK is passed 2000×1500, and
                    // zoomBitmap keeps exactly 2000×1500.
                    if (fileFrom > 10 * 1024 * 1024) {
                        // 10M 以上压缩
                        if (LZImApplication.SDK_VERSION <= 10) {
                            //压缩为三分之一
                            bit = zoomBitmap(nw, nh, bit,
                                    nw / 3, nh / 3);
                        } else {
                            //否则压缩为二分之一
                            bit = zoomBitmap(nw, nh, bit,
                                    nw / 2, nh / 2);
                        }
                    } else {
                        // Type 2 uses a 1067×1600 box for portrait images and 1600×1067 otherwise,
                        // and the same box applies below 1 MiB.
                        if (nh > nw) {
                            if (nw > 1067 || nh > 1600) {
                                bit = zoomBitmap(nw, nh, bit, 1067, 1600);
                            }
                        } else {
                            if (nw > 1600 || nh > 1067) {
                                bit = zoomBitmap(nw, nh, bit, 1600, 1067);
                            }
                        }
                    }
                } else {
                    L.d(TAG, "压缩大小为KB的图像");
                    if (nh > nw) {
                        if (nh > 1600 || nw > 1067) {
                            bit = zoomBitmap(nw, nh, bit, 1067, 1600);
                        }
                    } else {
                        if (nw > 1600 || nh > 1067) {
                            bit = zoomBitmap(nw, nh, bit, 1600, 1067);
                        }
                    }
                }
                break;
            case 1:
                if (fileFrom >= (1024 * 1024)) {
                    if (fileFrom > 10 * 1024 * 1024) {
                        // 10M 以上压缩
                        if (LZImApplication.SDK_VERSION <= 10) {
                            //压缩为三分之一
                            bit = zoomBitmap(nw, nh, bit,
                                    nw / 3, nh / 3);
                        } else {
                            //否则压缩为二分之一
                            bit = zoomBitmap(nw, nh, bit,
                                    nw / 2, nh / 2);
                        }
                    } else {
                        // For example, a 3 MB portrait at 700×1200 exceeds 640 in width, so it is
                        // fitted to 640×960 and becomes 560×960.
                        if (nh > nw) {
                            if (nw > 640 || nh > 960) {
                                bit = zoomBitmap(nw, nh, bit, 640,
                                        960);
                            }
                        } else {
                            if (nw > 960 || nh > 640) {
                                bit = zoomBitmap(nw, nh, bit, 960,
                                        640);
                            }
                        }
                    }
                } else {
                    L.d(TAG, "压缩大小为KB的图像");
                    // Below 1 MiB, type 1 resizes only above 720×1280 or 1280×720, but then fits
                    // the image into the smaller 640×960 or 960×640 box, so a 700×1200 image is
                    // left unchanged.
                    if (nh > nw) {
                        if (nh > 1280 || nw > 720) {
                            bit = zoomBitmap(nw, nh, bit, 640,
                                    960);
                        }
                    } else {
                        if (nw > 1280 || nh > 720) {
                            bit = zoomBitmap(nw, nh, bit, 960,
                                    640);
                        }
                    }
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // The catch returns whatever bit holds at that point: null if decoding failed, or the
            // decoded bitmap if a later step threw.
            L.d(TAG, e.getMessage());
            return bit;
        } finally {
            Util.closeQuietly(fs);
        }
        return bit;
    }

    /**
     *@描述 缩放图片处理
     */
    private static Bitmap zoomBitmap(int nw, int nh, Bitmap bit,int maxWidth, int minWidth) {

        // maxWidth and minWidth serve as the width and height of the bounding box. The result
        // never grows, because resizing happens only when a side exceeds the box.
        int dstWidth = maxWidth;
        int dstHeight = minWidth;
        if (dstWidth < nw || dstHeight < nh) {

            int width = nw;
            int height = nh;
            float scaleWidth = 0;
            float scaleHeight = 0;
            if (dstHeight < nh || dstWidth < nw) {
                // The side with the smaller box-to-image ratio limits the scale; for example,
                // 700×1200 into 640×960 gives ratios 0.8 against 0.914, so the height becomes 960
                // and the width 700 × 960 / 1200 = 560.
                if ((float) dstHeight / height < (float) dstWidth / width) {
                    scaleHeight = dstHeight;
                    scaleWidth = nw * scaleHeight / nh;
                } else {
                    scaleWidth = dstWidth;
                    scaleHeight = nh * scaleWidth / nw;
                }
            }

            // The float size is truncated toward zero, so a side can be up to one pixel smaller
            // than the exact proportion.
            int maxW = (int) scaleWidth;
            int maxH = (int) scaleHeight;

            // The returned bitmap is a new object, and the input bit is not recycled here.
            bit = Bitmap.createScaledBitmap(bit, maxW, maxH, true);
        }
        return bit;
    }

    /**
     * @Title readBitMap
     * @中文名 根据图像路径读取图像为Bitmap
     *
     * @param fs
     * @throws Exception
     * @type 低
     *
     */
    public static Bitmap readBitMap(FileInputStream fs)
            throws Exception {
        Bitmap bit = null;
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // The bounds flag is cleared again before any decode takes place, so the one decode below
        // is a full-size RGB_565 read.
        bmpFactoryOptions.inJustDecodeBounds = true;

        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bmpFactoryOptions.inPurgeable = true;
        bmpFactoryOptions.inInputShareable = true;
        // 最小内存要求
        bmpFactoryOptions.inTempStorage = LZImApplication
                .getLZbitmapUtilBytes();
        bmpFactoryOptions.inJustDecodeBounds = false;
        LZImApplication.recycleLZbitmapUtilBytes();
        System.gc();
        // The caller keeps ownership of fs and must close it. Descriptor or decode errors
        // propagate as exceptions.
        bit = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,
                bmpFactoryOptions);
        return bit;
    }

	/**
	 * @Title postRotateBitamp
	 * @中文名 根据任意角度旋转bitmap
	 *
	 * @param bmp
	 * @param degree
	 * @type 低
	 *
	 */
	public static Bitmap postRotateBitamp(Bitmap bmp, float degree) {
		// 获取这个图片的宽和高
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 旋转图片动作
		matrix.postRotate(degree);
		// 创建新的图片
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,
				matrix, true);
		// A new bitmap is returned and bmp is not recycled. For an angle of 0, createBitmap may
		// return bmp itself, so recycling the source could also recycle the result.
		return resizeBmp;
	}
}
