/*
 * fastgfx: the editor's native red eye detection and removal, for the natives of
 * uk.co.elsavel.free.MainImageView and RedEyeRemovalApplication.
 *
 * Colours are compared in HSV: hue in degrees 0..359, saturation and brightness in percent 0..100.
 * The editor's SeekBars pass their values as they are:
 *   hue sensitivity          0..180, degrees either side of the detected average hue;
 *   saturation sensitivity   0..100, percent either side of the detected average saturation;
 *   brightness sensitivity   0..100, percent either side of the detected average brightness;
 *   saturation               0..100, percent of its own saturation that a removed pixel keeps;
 *   opacity                  0..100, percent of the removal blended over the original pixel.
 * Only the pixels of the disc of radius r around (x, y) that lie in the bitmap are read or
 * changed, through the Bitmap's own getPixels and setPixels.
 */
#include <jni.h>
#include <math.h>

/* A pixel is strongly coloured, and counts towards the eye colour, from these values up */
#define MIN_SATURATION 50.0
#define MIN_BRIGHTNESS 20.0
/* The pixels within this many degrees of the hue mode make up the detected colour */
#define HUE_WINDOW 30

static int hueMode = 0;
static double averageHue = 0, averageSaturation = 0, averageBrightness = 0;
static int detectedColor = -1;

typedef struct {
	int x, y, r, left, top, width, height;
	jintArray array;
	jint *pixels;
} Region;

static void toHsv(jint pixel, double *h, double *s, double *v)
{
	int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
	int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
	int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
	double delta = max - min;

	*v = max * 100.0 / 255;
	*s = (max == 0) ? 0 : delta * 100 / max;
	if (delta == 0)
		*h = 0;
	else if (max == r)
		*h = fmod(60 * (g - b) / delta + 360, 360);
	else if (max == g)
		*h = 60 * (b - r) / delta + 120;
	else
		*h = 60 * (r - g) / delta + 240;
}

static jint fromHsv(jint alpha, double h, double s, double v)
{
	double value = v * 255 / 100, chroma = value * s / 100;
	double x = chroma * (1 - fabs(fmod(h / 60, 2) - 1)), m = value - chroma;
	double r = 0, g = 0, b = 0;

	switch ((int) (h / 60) % 6) {
	case 0: r = chroma; g = x; break;
	case 1: r = x; g = chroma; break;
	case 2: g = chroma; b = x; break;
	case 3: g = x; b = chroma; break;
	case 4: r = x; b = chroma; break;
	default: r = chroma; b = x; break;
	}
	return alpha | ((int) (r + m + 0.5) << 16) | ((int) (g + m + 0.5) << 8) | (int) (b + m + 0.5);
}

/* Signed difference from hue a to hue b, -180..180 */
static double hueDifference(double a, double b)
{
	return fmod(b - a + 540, 360) - 180;
}

static int inDisc(const Region *region, int index)
{
	int dx = region->left + index % region->width - region->x;
	int dy = region->top + index / region->width - region->y;
	return dx * dx + dy * dy <= region->r * region->r;
}

static jmethodID bitmapMethod(JNIEnv *env, jobject bitmap, const char *name, const char *signature)
{
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), name, signature);
}

/* Reads the square around the disc, clipped to the bitmap; 0 when none of it lies in the bitmap */
static int readRegion(JNIEnv *env, jobject bitmap, int x, int y, int r, Region *region)
{
	int width = (*env)->CallIntMethod(env, bitmap, bitmapMethod(env, bitmap, "getWidth", "()I"));
	int height = (*env)->CallIntMethod(env, bitmap, bitmapMethod(env, bitmap, "getHeight", "()I"));
	int right = (x + r < width - 1) ? x + r : width - 1;
	int bottom = (y + r < height - 1) ? y + r : height - 1;

	region->x = x;
	region->y = y;
	region->r = r;
	region->left = (x - r > 0) ? x - r : 0;
	region->top = (y - r > 0) ? y - r : 0;
	region->width = right - region->left + 1;
	region->height = bottom - region->top + 1;
	if (r < 0 || region->width <= 0 || region->height <= 0)
		return 0;

	region->array = (*env)->NewIntArray(env, region->width * region->height);
	if (region->array == NULL)
		return 0;
	(*env)->CallVoidMethod(env, bitmap, bitmapMethod(env, bitmap, "getPixels", "([IIIIIII)V"),
			region->array, 0, region->width, region->left, region->top, region->width, region->height);
	if ((*env)->ExceptionCheck(env))
		return 0;
	region->pixels = (*env)->GetIntArrayElements(env, region->array, NULL);
	return region->pixels != NULL;
}

JNIEXPORT jint JNICALL Java_uk_co_elsavel_free_RedEyeRemovalApplication_initialiseFastGfx(JNIEnv *env, jclass cls)
{
	hueMode = 0;
	averageHue = averageSaturation = averageBrightness = 0;
	detectedColor = -1;
	return 0;
}

/*
 * Finds the dominant strong hue in the disc: the hue mode is the hue with the most strongly
 * coloured pixels within HUE_WINDOW degrees either side, and the averages are those of the strongly
 * coloured pixels within HUE_WINDOW of it. The detected colour is the average hue's sextant,
 * 0 red, 1 yellow, 2 green, 3 cyan, 4 blue, 5 magenta, or -1 when no pixel is strongly coloured.
 */
JNIEXPORT jint JNICALL Java_uk_co_elsavel_free_MainImageView_fastRedEyeDetection(JNIEnv *env, jclass cls,
		jobject bitmap, jint x, jint y, jint r)
{
	Region region;
	int histogram[360] = { 0 };
	int best = 0, count = 0, n, hue, d;
	double h, s, v, hueSum = 0, saturationSum = 0, brightnessSum = 0;

	Java_uk_co_elsavel_free_RedEyeRemovalApplication_initialiseFastGfx(env, cls);
	if (!readRegion(env, bitmap, x, y, r, &region))
		return detectedColor;

	for (n = 0; n < region.width * region.height; n++) {
		toHsv(region.pixels[n], &h, &s, &v);
		if (inDisc(&region, n) && s >= MIN_SATURATION && v >= MIN_BRIGHTNESS)
			histogram[(int) h % 360]++;
	}
	for (hue = 0; hue < 360; hue++) {
		int sum = 0;
		for (d = -HUE_WINDOW; d <= HUE_WINDOW; d++)
			sum += histogram[(hue + d + 360) % 360];
		if (sum > best) {
			best = sum;
			hueMode = hue;
		}
	}
	for (n = 0; best > 0 && n < region.width * region.height; n++) {
		toHsv(region.pixels[n], &h, &s, &v);
		if (inDisc(&region, n) && s >= MIN_SATURATION && v >= MIN_BRIGHTNESS
				&& fabs(hueDifference(hueMode, h)) <= HUE_WINDOW) {
			hueSum += hueDifference(hueMode, h);
			saturationSum += s;
			brightnessSum += v;
			count++;
		}
	}
	if (count > 0) {
		averageHue = fmod(hueMode + hueSum / count + 360, 360);
		averageSaturation = saturationSum / count;
		averageBrightness = brightnessSum / count;
		detectedColor = (int) ((averageHue + 30) / 60) % 6;
	}
	(*env)->ReleaseIntArrayElements(env, region.array, region.pixels, JNI_ABORT);
	return detectedColor;
}

JNIEXPORT jint JNICALL Java_uk_co_elsavel_free_MainImageView_getHueMode(JNIEnv *env, jclass cls)
{
	return hueMode;
}

JNIEXPORT jdouble JNICALL Java_uk_co_elsavel_free_MainImageView_getAverageHue(JNIEnv *env, jclass cls)
{
	return averageHue;
}

JNIEXPORT jdouble JNICALL Java_uk_co_elsavel_free_MainImageView_getAverageSaturation(JNIEnv *env, jclass cls)
{
	return averageSaturation;
}

JNIEXPORT jdouble JNICALL Java_uk_co_elsavel_free_MainImageView_getAverageBrightness(JNIEnv *env, jclass cls)
{
	return averageBrightness;
}

JNIEXPORT jint JNICALL Java_uk_co_elsavel_free_MainImageView_getDetectedColor(JNIEnv *env, jclass cls)
{
	return detectedColor;
}

/*
 * Inside the disc, the pixels whose hue, saturation and brightness lie within the sensitivities of
 * the detected averages lose their colour: the brightness drops to that of the weakest channel,
 * the saturation to the setting's share of its own, and the result is blended over the original
 * by opacity. Returns the number of pixels changed; colour -1 changes nothing.
 */
JNIEXPORT jint JNICALL Java_uk_co_elsavel_free_MainImageView_fastRedEyeRemoval(JNIEnv *env, jclass cls,
		jobject bitmap, jint x, jint y, jint r, jint hueSensitivity, jint saturationSensitivity,
		jint brightnessSensitivity, jint saturation, jint opacity, jint mode, jdouble hueAverage,
		jdouble saturationAverage, jdouble brightnessAverage, jint color)
{
	Region region;
	int changed = 0, n, shift;
	double h, s, v;

	if (color == -1 || !readRegion(env, bitmap, x, y, r, &region))
		return 0;

	for (n = 0; n < region.width * region.height; n++) {
		jint pixel = region.pixels[n], removed, blended;
		toHsv(pixel, &h, &s, &v);
		if (!inDisc(&region, n) || fabs(hueDifference(hueAverage, h)) > hueSensitivity
				|| fabs(s - saturationAverage) > saturationSensitivity
				|| fabs(v - brightnessAverage) > brightnessSensitivity)
			continue;
		removed = fromHsv(pixel & 0xFF000000, h, s * saturation / 100, v * (100 - s) / 100);
		blended = pixel & 0xFF000000;
		for (shift = 0; shift <= 16; shift += 8) {
			int original = (pixel >> shift) & 0xFF, target = (removed >> shift) & 0xFF;
			blended |= (original + (target - original) * opacity / 100) << shift;
		}
		region.pixels[n] = blended;
		changed++;
	}
	(*env)->ReleaseIntArrayElements(env, region.array, region.pixels, 0);
	(*env)->CallVoidMethod(env, bitmap, bitmapMethod(env, bitmap, "setPixels", "([IIIIIII)V"),
			region.array, 0, region.width, region.left, region.top, region.width, region.height);
	return changed;
}
