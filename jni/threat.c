/*
 * PanzerPanic native library (libPanzerPanic.so): the movement part of the tank AI,
 * Tank.updateThreat.
 *
 * The AI sees the battlefield as an AI_RESOLUTION x AI_RESOLUTION grid. The cell of a point p
 * is round(p * AI_RESOLUTION / field size + AI_RESOLUTION / 2), as Tank.think computes it.
 * Every cell gets a weight from what lies on it: BASE_WEIGHT where it is free,
 * CLUTTERED_WEIGHT under wreckage, OCCUPIED_WEIGHT under another tank and BLOCKED_WEIGHT under
 * an obstacle. Values are seeded on some cells and spread over the grid cell by cell, each
 * cell passing on its value times its weight to its eight neighbours; a cell keeps the largest
 * value it is passed. The tank then steps to the neighbour that passes it the most, so it goes
 * round obstacles rather than through them, and it stays when its own cell is worth more.
 *
 * Kamikaze and hit-and-run close in on the enemy: the enemy tanks are the seeds, the move
 * target with STRONG_SEED and the others with WEAK_SEED. Run-for-cover spreads that threat
 * first, then seeds the free cells next to obstacles (cover) with STRONG_SEED, the less the
 * more threat lies on them, so the tank heads for cover away from the enemy, preferably where
 * an obstacle shadows it. With no obstacle on the field it just backs away from the threat.
 */
#include <jni.h>

/* Tank.AI_RESOLUTION. The grid size is fixed here; Tank must keep it at 16. */
#define RES 16

/* Tank's strategies (Tank.sKamikaze, sHitAndRun, sRunForCover). */
#define S_KAMIKAZE 1
#define S_HIT_AND_RUN 2
#define S_RUN_FOR_COVER 3

/* What lies on a cell; a higher kind wins over a lower one. */
#define K_FREE 0
#define K_CLUTTERED 1
#define K_OCCUPIED 2
#define K_BLOCKED 3

#define SIG_POINT "Lcom/hg/panzerpanic/util/CGPoint;"
#define SIG_SIZE "Lcom/hg/panzerpanic/util/CGSize;"
#define SIG_ARMY "Lcom/hg/panzerpanic/game/object/Army;"
#define SIG_TANK "Lcom/hg/panzerpanic/game/object/Tank;"

/* The neighbours in the order they are tried: straight steps first, so they win ties. */
static const int STEP_I[8] = { 1, -1, 0, 0, 1, 1, -1, -1 };
static const int STEP_J[8] = { 0, 0, 1, -1, 1, -1, 1, -1 };

typedef struct {
	float weight[4];	/* by kind */
	float weak_seed;
	float strong_seed;
} constants;

typedef struct {
	unsigned char kind[RES][RES];
	float weight[RES][RES];
	float threat_seed[RES][RES];
	float threat[RES][RES];
	float seed[RES][RES];
	float value[RES][RES];
} grid;

static int clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static jfieldID field_id(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, sig);

	(*env)->DeleteLocalRef(env, cls);
	if (fid == NULL)
		clear_exception(env);
	return fid;
}

static jobject object_field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jfieldID fid;

	if (obj == NULL)
		return NULL;
	fid = field_id(env, obj, name, sig);
	return fid == NULL ? NULL : (*env)->GetObjectField(env, obj, fid);
}

static float float_field(JNIEnv *env, jobject obj, const char *name, float fallback)
{
	jfieldID fid;

	if (obj == NULL)
		return fallback;
	fid = field_id(env, obj, name, "F");
	return fid == NULL ? fallback : (*env)->GetFloatField(env, obj, fid);
}

static int int_field(JNIEnv *env, jobject obj, const char *name, int fallback)
{
	jfieldID fid;

	if (obj == NULL)
		return fallback;
	fid = field_id(env, obj, name, "I");
	return fid == NULL ? fallback : (*env)->GetIntField(env, obj, fid);
}

static int boolean_field(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID fid;

	if (obj == NULL)
		return 0;
	fid = field_id(env, obj, name, "Z");
	return fid == NULL ? 0 : (*env)->GetBooleanField(env, obj, fid);
}

/* The weights and seeds are read from Tank's static fields at every call, so they stay in step. */
static float static_float(JNIEnv *env, jclass cls, const char *name)
{
	return (*env)->GetStaticFloatField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "F"));
}

/* The elements of a Vector field as an array, taken in one call so the list cannot change under the loop. */
static jobjectArray list_field(JNIEnv *env, jobject obj, const char *name)
{
	jobject list = object_field(env, obj, name, "Ljava/util/Vector;");
	jobjectArray items;
	jclass collection;

	if (list == NULL)
		return NULL;
	collection = (*env)->FindClass(env, "java/util/Collection");
	items = (jobjectArray) (*env)->CallObjectMethod(env, list,
			(*env)->GetMethodID(env, collection, "toArray", "()[Ljava/lang/Object;"));
	(*env)->DeleteLocalRef(env, collection);
	(*env)->DeleteLocalRef(env, list);
	return items;
}

/* Java's Math.round: floor(v + 0.5), without libm. Far off (or NaN) gives a cell off the grid. */
static int round_java(float v)
{
	float t = v + 0.5f;
	int r;

	if (!(t > -1000.0f && t < 1000.0f))
		return t > 0 ? RES : -1;
	r = (int) t;

	if (t < (float) r)
		r--;
	return r;
}

static int clamp_cell(int c)
{
	return c < 0 ? 0 : (c >= RES ? RES - 1 : c);
}

/* The grid cell of an object's position (Anchored.position); 0 if it has none. */
static int cell_of(JNIEnv *env, jobject obj, float scale_x, float scale_y, int *i, int *j)
{
	jobject pos = object_field(env, obj, "position", SIG_POINT);
	float x, y;

	if (pos == NULL)
		return 0;
	x = float_field(env, pos, "x", 0);
	y = float_field(env, pos, "y", 0);
	(*env)->DeleteLocalRef(env, pos);
	*i = clamp_cell(round_java(x * scale_x + RES / 2));
	*j = clamp_cell(round_java(y * scale_y + RES / 2));
	return 1;
}

static void mark(grid *g, int i, int j, int kind)
{
	if (g->kind[i][j] < kind)
		g->kind[i][j] = kind;
}

/* Marks the cells of a list of debris: obstacles (and wreckage flagged isObstacle) block. */
static void mark_debris(JNIEnv *env, grid *g, jobject battlefield, const char *name, int kind,
		float scale_x, float scale_y)
{
	jobjectArray items = list_field(env, battlefield, name);
	jsize n, k;
	int i, j;

	if (items == NULL)
		return;
	n = (*env)->GetArrayLength(env, items);
	for (k = 0; k < n; k++) {
		jobject item = (*env)->GetObjectArrayElement(env, items, k);

		if (item == NULL)
			continue;
		if (cell_of(env, item, scale_x, scale_y, &i, &j))
			mark(g, i, j, boolean_field(env, item, "isObstacle") ? K_BLOCKED : kind);
		(*env)->DeleteLocalRef(env, item);
	}
	(*env)->DeleteLocalRef(env, items);
}

/*
 * Spreads the values over the grid: each cell passes on its value times its weight to its
 * neighbours and keeps the largest value it is passed, until nothing changes. The sweeps go
 * forwards and backwards in turn, so values travel both ways quickly.
 */
static void spread(float value[RES][RES], float weight[RES][RES])
{
	int pass, n, i, j, k, ni, nj, changed;
	float best, v;

	for (pass = 0; pass < RES * RES; pass++) {
		changed = 0;
		for (n = 0; n < RES * RES; n++) {
			i = (pass & 1) ? RES - 1 - n / RES : n / RES;
			j = (pass & 1) ? RES - 1 - n % RES : n % RES;
			best = value[i][j];
			for (k = 0; k < 8; k++) {
				ni = i + STEP_I[k];
				nj = j + STEP_J[k];
				if (ni < 0 || nj < 0 || ni >= RES || nj >= RES)
					continue;
				v = value[ni][nj] * weight[ni][nj];
				if (v > best)
					best = v;
			}
			if (best > value[i][j]) {
				value[i][j] = best;
				changed = 1;
			}
		}
		if (!changed)
			break;
	}
}

/* A cell the caller may stop on: its own, or one no obstacle or other tank stands on. */
static int is_open(grid *g, int i, int j, int x, int y)
{
	return (i == x && j == y) || g->kind[i][j] == K_FREE || g->kind[i][j] == K_CLUTTERED;
}

static int near_obstacle(grid *g, int i, int j)
{
	int k, ni, nj;

	for (k = 0; k < 8; k++) {
		ni = i + STEP_I[k];
		nj = j + STEP_J[k];
		if (ni >= 0 && nj >= 0 && ni < RES && nj < RES && g->kind[ni][nj] == K_BLOCKED)
			return 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hg_panzerpanic_game_object_Tank_updateThreat(JNIEnv *env,
		jobject self, jobject battlefield, jint x, jint y, jint id)
{
	grid g;
	constants c;
	jclass tank_class;
	jobject army, target, size;
	jobjectArray tanks;
	float width, height, scale_x, scale_y, best, v, calm;
	int strategy, flee, cover, backing, i, j, k, ni, nj, step;
	jsize n, t;

	/* The caller is known by its object: ids are not unique (Army.createTank gives 7). */
	(void) id;

	if (self == NULL || battlefield == NULL)
		return 0;

	tank_class = (*env)->GetObjectClass(env, self);
	c.weight[K_FREE] = static_float(env, tank_class, "BASE_WEIGHT");
	c.weight[K_CLUTTERED] = static_float(env, tank_class, "CLUTTERED_WEIGHT");
	c.weight[K_OCCUPIED] = static_float(env, tank_class, "OCCUPIED_WEIGHT");
	c.weight[K_BLOCKED] = static_float(env, tank_class, "BLOCKED_WEIGHT");
	c.weak_seed = static_float(env, tank_class, "WEAK_SEED");
	c.strong_seed = static_float(env, tank_class, "STRONG_SEED");
	(*env)->DeleteLocalRef(env, tank_class);

	strategy = int_field(env, self, "aiStrategy", S_HIT_AND_RUN);
	flee = strategy == S_RUN_FOR_COVER;

	size = object_field(env, battlefield, "size", SIG_SIZE);
	width = float_field(env, size, "width", 0);
	height = float_field(env, size, "height", 0);
	if (size != NULL)
		(*env)->DeleteLocalRef(env, size);
	if (width <= 0 || height <= 0)
		return 0;
	scale_x = (float) RES / width;
	scale_y = (float) RES / height;

	x = clamp_cell(x);
	y = clamp_cell(y);

	for (i = 0; i < RES; i++) {
		for (j = 0; j < RES; j++) {
			g.kind[i][j] = K_FREE;
			g.threat_seed[i][j] = 0;
			g.seed[i][j] = 0;
		}
	}

	mark_debris(env, &g, battlefield, "scenery", K_BLOCKED, scale_x, scale_y);
	mark_debris(env, &g, battlefield, "wreckage", K_CLUTTERED, scale_x, scale_y);

	/* the other tanks occupy their cells; the enemy's are seeded with the threat */
	army = object_field(env, self, "army", SIG_ARMY);
	target = object_field(env, self, "aiMoveTarget", SIG_TANK);
	tanks = list_field(env, battlefield, "tanks");
	n = tanks == NULL ? 0 : (*env)->GetArrayLength(env, tanks);
	for (t = 0; t < n; t++) {
		jobject tank = (*env)->GetObjectArrayElement(env, tanks, t);
		jobject other;

		if (tank == NULL)
			continue;
		if (!(*env)->IsSameObject(env, tank, self) && cell_of(env, tank, scale_x, scale_y, &i, &j)) {
			mark(&g, i, j, K_OCCUPIED);
			other = object_field(env, tank, "army", SIG_ARMY);
			if (!(*env)->IsSameObject(env, other, army)) {
				v = target != NULL && (*env)->IsSameObject(env, tank, target) ? c.strong_seed : c.weak_seed;
				if (v > g.threat_seed[i][j])
					g.threat_seed[i][j] = v;
			}
			if (other != NULL)
				(*env)->DeleteLocalRef(env, other);
		}
		(*env)->DeleteLocalRef(env, tank);
	}
	if (tanks != NULL)
		(*env)->DeleteLocalRef(env, tanks);
	if (target != NULL)
		(*env)->DeleteLocalRef(env, target);
	if (army != NULL)
		(*env)->DeleteLocalRef(env, army);

	for (i = 0; i < RES; i++) {
		for (j = 0; j < RES; j++) {
			g.weight[i][j] = c.weight[g.kind[i][j]];
			g.threat[i][j] = g.threat_seed[i][j];
		}
	}
	/* the caller's own cell is free to it */
	g.weight[x][y] = c.weight[K_FREE];

	cover = 0;
	if (flee) {
		spread(g.threat, g.weight);
		/*
		 * Cover is a free cell next to an obstacle. Its seed shrinks as the threat on it
		 * grows, in proportion once the threat is above what a lone weak enemy passes to the
		 * cells next to it: a cover one cell further from the enemy is then worth one cell
		 * more of the way to it.
		 */
		calm = c.weak_seed * c.weight[K_OCCUPIED];
		for (i = 0; i < RES; i++) {
			for (j = 0; j < RES; j++) {
				if (is_open(&g, i, j, x, y) && near_obstacle(&g, i, j)) {
					g.seed[i][j] = c.strong_seed * calm / (calm + g.threat[i][j]);
					cover = 1;
				}
			}
		}
	} else {
		for (i = 0; i < RES; i++)
			for (j = 0; j < RES; j++)
				g.seed[i][j] = g.threat_seed[i][j];
	}
	for (i = 0; i < RES; i++)
		for (j = 0; j < RES; j++)
			g.value[i][j] = g.seed[i][j];
	spread(g.value, g.weight);

	/*
	 * Staying is worth the own cell's seed, a step what that neighbour passes on. With no
	 * obstacle on the field to hide behind, the tank just backs away: it steps to the open
	 * neighbour under the least threat.
	 */
	backing = flee && !cover;
	best = backing ? -g.threat[x][y] : g.seed[x][y];
	step = -1;
	for (k = 0; k < 8; k++) {
		ni = x + STEP_I[k];
		nj = y + STEP_J[k];
		if (ni < 0 || nj < 0 || ni >= RES || nj >= RES)
			continue;
		if (backing)
			v = is_open(&g, ni, nj, x, y) ? -g.threat[ni][nj] : best;
		else
			v = g.value[ni][nj] * g.weight[ni][nj];
		if (v > best) {
			best = v;
			step = k;
		}
	}
	if (step < 0)
		return 0;
	return (STEP_I[step] & 0xFF) | ((STEP_J[step] & 0xFF) << 8);
}
