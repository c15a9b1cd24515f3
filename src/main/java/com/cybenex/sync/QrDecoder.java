package com.cybenex.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * A small, dependency-free QR decoder for versions 1 to 10. It locates the
 * three finder patterns, samples the module grid with an affine mapping, then
 * reads the format info, unmasks, reads the codewords, de-interleaves the
 * blocks and decodes byte and alphanumeric segments.
 */
public final class QrDecoder {

    private QrDecoder() {}

    /** Decoded QR result. */
    public static final class Result {
        public final String text;
        public final int version;

        Result(String text, int version) {
            this.text = text;
            this.version = version;
        }
    }

    /**
     * Decode a QR code in a grayscale image (rows top-down).
     *
     * @return the decoded result, or null if no valid QR was found
     */
    public static Result decode(int[] gray, int width, int height) {
        // Any exception from a malformed image or grid, such as an index out of range, becomes
        // null. decodeGrid alone does not catch.
        try {
            boolean[][] grid = locateAndSample(gray, width, height);
            if (grid == null) return null;
            return decodeGrid(grid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decode a QR module grid directly (true = dark) with no image
     * preprocessing.
     */
    public static Result decodeGrid(boolean[][] grid) {
        // The grid must be square, with a side from 21 to 57 in steps of 4.
        int n = grid.length;
        int version = -1;
        for (int v = 0; v < VERSION_SIZE.length; v++) {
            if (VERSION_SIZE[v] == n) {
                version = v + 1;
                break;
            }
        }
        if (version < 1) return null;

        int fmt = readFormat(grid);
        if (fmt < 0) return null;
        int eclBits = (fmt >>> 3) & 0x3;
        int maskPattern = fmt & 0x7;

        if (version >= 7) {
            int infoVersion = readVersion(grid, n);
            // The version info must match the version implied by the grid size.
            if (infoVersion != version) return null;
        }

        boolean[][] fun = functionMap(version, n);
        // The rows are copied so that unmasking does not change the caller's grid.
        boolean[][] work = new boolean[n][];
        for (int y = 0; y < n; y++) work[y] = grid[y].clone();
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // The mask never applies to function modules.
                if (fun[y][x]) continue;
                if (maskApplies(maskPattern, x, y)) {
                    work[y][x] = !work[y][x];
                }
            }
        }

        int[] ecc = pick(eclBits, EC_PER_BLOCK_L, EC_PER_BLOCK_M, EC_PER_BLOCK_Q, EC_PER_BLOCK_H);
        int[] blockCounts = pick(eclBits, BLOCKS_L, BLOCKS_M, BLOCKS_Q, BLOCKS_H);
        int idx = version - 1;
        int eccPer = ecc[idx];
        int numBlocks = blockCounts[idx];
        int totalCodewords = totalCodewords(version);
        int[] bits = readBits(work, fun, totalCodewords * 8);
        if (bits == null) return null;
        int[] codewords = deinterleave(packBits(bits, totalCodewords), version, numBlocks, eccPer, totalCodewords);
        if (codewords == null) return null;

        String text = payload(codewords, version);
        if (text == null) return null;
        return new Result(text, version);
    }

    // ------------------------------------------------------------------
    // locate finder patterns + sample grid
    // ------------------------------------------------------------------
    private static boolean[][] locateAndSample(int[] gray, int width, int height) {
        boolean[] dark = new boolean[gray.length];
        int th = otsuThreshold(gray);
        // Otsu's threshold is the last value of the dark class, so pixels equal to it count as
        // dark; a pure black-and-white image gives a threshold of 0.
        for (int i = 0; i < gray.length; i++) dark[i] = gray[i] <= th;

        List<int[]> finders = findFinderPatterns(dark, width, height);
        if (finders.size() < 3) return null;

        // pick the triple that best fits three same-sized finders at the corners of a right
        // isosceles triangle, the largest one among equally good fits
        int[] best = null;
        double bestArea = 0;
        long bestErr = Long.MAX_VALUE;
        for (int i = 0; i < finders.size(); i++)
            for (int j = i + 1; j < finders.size(); j++)
                for (int k = j + 1; k < finders.size(); k++) {
                    int[] a = finders.get(i);
                    int[] b = finders.get(j);
                    int[] c = finders.get(k);
                    double ab = dist2(a, b), ac = dist2(a, c), bc = dist2(b, c);
                    double hyp = Math.max(ab, Math.max(ac, bc));
                    double leg1 = Math.min(ab, Math.min(ac, bc));
                    double leg2 = ab + ac + bc - hyp - leg1;
                    int lo = Math.min(a[2], Math.min(b[2], c[2]));
                    int hi = Math.max(a[2], Math.max(b[2], c[2]));
                    if (leg1 == 0) continue;
                    // Unequal legs, a non-right corner and unequal sizes add up, in steps of 0.05.
                    long err = Math.round(20 * ((leg2 - leg1) / leg2
                            + Math.abs(hyp - leg1 - leg2) / hyp + (hi - lo) / (double) hi));
                    // Twice the triangle area from the cross product, computed in long so large
                    // coordinates cannot overflow int.
                    double area = Math.abs(
                            (b[0] - a[0]) * (long) (c[1] - a[1])
                                    - (c[0] - a[0]) * (long) (b[1] - a[1])) / 2.0;
                    if (area >= 100 && (err < bestErr || (err == bestErr && area > bestArea))) {
                        bestErr = err;
                        bestArea = area;
                        best = new int[]{i, j, k};
                    }
                }
        // Rejects tiny or near-collinear triples, which cannot span a code.
        if (best == null || bestArea < 100) return null;

        int[] f1 = finders.get(best[0]);
        int[] f2 = finders.get(best[1]);
        int[] f3 = finders.get(best[2]);

        // the corner finder is the one opposite the longest side
        double d12 = dist2(f1, f2);
        double d13 = dist2(f1, f3);
        double d23 = dist2(f2, f3);
        int[] corner, left, right;
        // The longest side of the triangle joins the two outer finders, so the finder not on it is
        // the corner. left becomes the grid's x axis and right its y axis.
        if (d23 >= d12 && d23 >= d13) {
            corner = f1; left = f2; right = f3;
        } else if (d13 >= d12 && d13 >= d23) {
            corner = f2; left = f1; right = f3;
        } else {
            corner = f3; left = f1; right = f2;
        }
        // Seen from the corner, the grid's x axis turns clockwise (in image coordinates, y down)
        // onto its y axis. A code turned in the image can list its finders the other way round.
        if ((left[0] - corner[0]) * (long) (right[1] - corner[1])
                - (left[1] - corner[1]) * (long) (right[0] - corner[0]) < 0) {
            int[] swap = left; left = right; right = swap;
        }

        double leftSide = Math.sqrt((left[0] - corner[0]) * (double) (left[0] - corner[0])
                + (left[1] - corner[1]) * (double) (left[1] - corner[1]));
        // rightSide is left at 0 when the first side is already too short, so the check below
        // rejects the triple either way.
        double rightSide = (leftSide < 10) ? 0
                : Math.sqrt((right[0] - corner[0]) * (double) (right[0] - corner[0])
                + (right[1] - corner[1]) * (double) (right[1] - corner[1]));
        if (leftSide < 10 || rightSide < 10) return null;

        // try each version size; the sampling origin is pulled back from the
        // corner finder's center by 3.5 modules along both grid axes. The last grid
        // with all three finders is kept if none has a readable format.
        boolean[][] bestGrid = null;
        for (int v = 1; v <= VERSION_SIZE.length; v++) {
            int n = VERSION_SIZE[v - 1];
            // Finder centres sit 3.5 modules in from each edge, so they are n - 7 modules apart.
            // Version 1: n = 21 and finderSpan = 14, so a 140 px side gives 10 px per module, and
            // the origin sits 35 px back along each side.
            int finderSpan = n - 7;
            double offset = 3.5 / finderSpan;
            // The offset is taken along e1 and e2, so a code turned in the image samples module
            // centres too.
            double origX = corner[0] - offset * ((left[0] - corner[0]) + (right[0] - corner[0]));
            double origY = corner[1] - offset * ((left[1] - corner[1]) + (right[1] - corner[1]));
            double e1x = (left[0] - corner[0]) / (double) finderSpan;
            double e1y = (left[1] - corner[1]) / (double) finderSpan;
            double e2x = (right[0] - corner[0]) / (double) finderSpan;
            double e2y = (right[1] - corner[1]) / (double) finderSpan;
            boolean[][] grid = sample(dark, width, height, origX, origY, e1x, e1y, e2x, e2y, n);
            if (grid != null && hasFinders(grid)) {
                bestGrid = grid;
                // A size whose format bits decode and whose timing pattern fits ends the search.
                // Otherwise the loop goes on, and the last grid showing all three finders is
                // returned.
                if (readFormat(grid) >= 0 && hasTiming(grid)) break;
            }
        }
        return bestGrid;
    }

    private static double dist2(int[] a, int[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    /** Scan for horizontal 1:1:3:1:1 runs and cross-check vertically. */
    private static List<int[]> findFinderPatterns(boolean[] dark, int w, int h) {
        List<int[]> out = new ArrayList<>();
        // Only every second row is scanned, which halves the work.
        for (int y = 0; y < h; y += 2) {
            int[] counts = new int[5];
            int state = 0;
            boolean started = false;
            for (int x = 0; x < w; x++) {
                boolean d = dark[y * w + x];
                // skip light pixels before the first dark one in the row
                if (!started && !d) continue;
                // Even states count dark runs and odd states count light runs.
                boolean isRun = (state % 2 == 0) ? d : !d;
                if (isRun) {
                    counts[state]++;
                } else if (state == 4) {
                    // 5 runs found: check ratio, then cross-check vertically
                    if (isFinderRatio(counts)) {
                        // x is the first pixel after the fifth run, so this steps back to the
                        // middle of the centre run. Runs 2,2,6,2,2 ending at x = 14 give 14 - 2 -
                        // 2 - 3 = 7.
                        int center = x - counts[4] - counts[3] - counts[2] / 2;
                        int mid = counts[2];
                        // The vertical check gives the centre row, so every row that crosses
                        // a finder's centre reports the same point.
                        int cy = verifyVertical(dark, w, h, center, y, mid);
                        if (cy >= 0) {
                            out.add(new int[]{center, cy, mid});
                        }
                    }
                    // shift the runs left and continue
                    // by two runs, so the window again starts on a dark run; the light pixel
                    // at x starts the new fourth run
                    counts[0] = counts[2];
                    counts[1] = counts[3];
                    counts[2] = counts[4];
                    counts[3] = 1;
                    counts[4] = 0;
                    state = 3;
                } else {
                    state++;
                    counts[state] = 1;
                }
                started = true;
            }
        }
        return mergeCentroids(out);
    }

    private static boolean isFinderRatio(int[] c) {
        int tot = c[0] + c[1] + c[2] + c[3] + c[4];
        // Fewer than 7 pixels means less than one pixel per module.
        if (tot < 7) return false;
        double u = tot / 7.0;
        double tol = 0.8 * u;
        // Each outer run may be off by up to 0.8 of a module, and the centre run by three times
        // that.
        return Math.abs(c[0] - u) < tol
                && Math.abs(c[1] - u) < tol
                && Math.abs(c[2] - 3 * u) < 3 * tol
                && Math.abs(c[3] - u) < tol
                && Math.abs(c[4] - u) < tol;
    }

    private static int verifyVertical(boolean[] dark, int w, int h, int cx, int cy, int midRun) {
        if (cx < 0 || cx >= w || cy < 0 || cy >= h) return -1;
        int[] c = new int[5];
        int y = cy;
        // The centre dark run is counted in both directions from cy, and the pixel at cy is
        // counted once.
        while (y >= 0 && dark[y * w + cx]) { c[2]++; y--; }
        if (c[2] == 0) return -1;
        int top = y + 1;
        y = cy + 1;
        while (y < h && dark[y * w + cx]) { c[2]++; y++; }
        // Each outward scan first skips the centre dark run again before counting the light run
        // and then the outer dark run.
        y = cy;
        while (y >= 0 && dark[y * w + cx]) y--;
        while (y >= 0 && !dark[y * w + cx]) { c[1]++; y--; }
        while (y >= 0 && dark[y * w + cx]) { c[0]++; y--; }
        y = cy;
        while (y < h && dark[y * w + cx]) y++;
        while (y < h && !dark[y * w + cx]) { c[3]++; y++; }
        while (y < h && dark[y * w + cx]) { c[4]++; y++; }
        // A pattern touching the image's top or bottom edge leaves an outer run at zero and is
        // rejected.
        if (c[0] == 0 || c[1] == 0 || c[3] == 0 || c[4] == 0) return -1;
        return isFinderRatio(c) ? top + c[2] / 2 : -1;
    }

    private static List<int[]> mergeCentroids(List<int[]> in) {
        List<int[]> out = new ArrayList<>();
        for (int[] f : in) {
            boolean merged = false;
            for (int[] m : out) {
                if (Math.abs(f[0] - m[0]) < 10 && Math.abs(f[1] - m[1]) < 10) {
                    // The stored centre is the mean of all hits so far (their count in slot 3),
                    // so every hit weighs the same. The size in slot 2 stays the first one seen.
                    m[0] = (m[0] * m[3] + f[0]) / (m[3] + 1);
                    m[1] = (m[1] * m[3] + f[1]) / (m[3] + 1);
                    m[3]++;
                    merged = true;
                    break;
                }
            }
            if (!merged) out.add(new int[]{f[0], f[1], f[2], 1});
        }
        return out;
    }

    private static boolean[][] sample(boolean[] dark, int w, int h,
                                      double originX, double originY,
                                      double e1x, double e1y, double e2x, double e2y,
                                      int n) {
        boolean[][] grid = new boolean[n][n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Sample at module centres, not corners.
                double u = x + 0.5, v = y + 0.5;
                int px = (int) Math.round(originX + u * e1x + v * e2x);
                int py = (int) Math.round(originY + u * e1y + v * e2y);
                // A single sample outside the image rejects the whole size.
                if (px < 0 || py < 0 || px >= w || py >= h) return null;
                grid[y][x] = dark[py * w + px];
            }
        }
        return grid;
    }

    private static boolean hasFinders(boolean[][] g) {
        return finderAt(g, 3, 3)
                && finderAt(g, g.length - 4, 3)
                && finderAt(g, 3, g.length - 4);
    }

    /** Row and column 6 alternate dark and light between the finders only at the right size. */
    private static boolean hasTiming(boolean[][] g) {
        for (int i = 8; i < g.length - 8; i++) {
            if (g[6][i] != (i % 2 == 0) || g[i][6] != (i % 2 == 0)) return false;
        }
        return true;
    }

    private static boolean finderAt(boolean[][] g, int cx, int cy) {
        int n = g.length;
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int x = cx + dx, y = cy + dy;
                if (x < 0 || y < 0 || x >= n || y >= n) return false;
                int ring = Math.max(Math.abs(dx), Math.abs(dy));
                // Rings 0 and 1 and the outer ring 3 are dark, and ring 2 is light.
                boolean expectDark = ring != 2;
                if (g[y][x] != expectDark) return false;
            }
        }
        return true;
    }

    private static int otsuThreshold(int[] gray) {
        int[] hist = new int[256];
        for (int v : gray) hist[Math.min(255, Math.max(0, v))]++;
        int total = gray.length;
        long sum = 0;
        for (int t = 0; t < 256; t++) sum += t * (long) hist[t];
        long sumB = 0;
        int wB = 0;
        double max = -1;
        // If all pixels share one value, the loop breaks before any update and 128 is kept.
        int threshold = 128;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            int wF = total - wB;
            if (wF == 0) break;
            sumB += t * (long) hist[t];
            double mB = sumB / (double) wB;
            double mF = (sum - sumB) / (double) wF;
            // Between-class variance without the constant divisor. The product is taken in double
            // so that wB * wF cannot overflow.
            double between = wB * (double) wF * (mB - mF) * (mB - mF);
            if (between > max) {
                max = between;
                threshold = t;
            }
        }
        return threshold;
    }

    // ------------------------------------------------------------------
    // format info / version info
    // ------------------------------------------------------------------
    private static int readFormat(boolean[][] g) {
        int n = g.length;
        int bits1 = 0, bits2 = 0;
        int[] ix = new int[15], iy = new int[15];
        for (int i = 0; i < 15; i++) {
            // First copy: row 8 for x 0 to 5, then (7,8), (8,8), (8,7), then column 8 upward from
            // y 5 to 0. This steps around the timing row and column at index 6.
            if (i <= 5) { ix[i] = i; iy[i] = 8; }
            else if (i == 6) { ix[i] = 7; iy[i] = 8; }
            else if (i == 7) { ix[i] = 8; iy[i] = 8; }
            else if (i == 8) { ix[i] = 8; iy[i] = 7; }
            else { ix[i] = 8; iy[i] = 14 - i; }
        }
        for (int i = 0; i < 15; i++) if (g[iy[i]][ix[i]]) bits1 |= 1 << (14 - i);
        int[] jx = new int[15], jy = new int[15];
        for (int i = 0; i < 15; i++) {
            // Second copy: column 8 from the bottom row up for 8 modules, then row 8 over the last
            // 7 columns.
            if (i < 8) { jx[i] = 8; jy[i] = n - 1 - i; }
            else { jx[i] = n - 15 + i; jy[i] = 8; }
        }
        for (int i = 0; i < 15; i++) if (g[jy[i]][jx[i]]) bits2 |= 1 << (14 - i);

        int r1 = checkFormat(bits1);
        int r2 = checkFormat(bits2);
        // Both copies decode but disagree, so neither is used.
        if (r1 >= 0 && r2 >= 0 && r1 != r2) return -1; // ambiguous
        return (r1 >= 0) ? r1 : r2;
    }

    private static int checkFormat(int bits) {
        // The 15 bits are a BCH(15,5) code word (generator 0x537) under the fixed mask 0x5412. The
        // valid word within 3 bit errors gives its 5 data bits, the level and the mask pattern.
        for (int data = 0; data < 32; data++) {
            int rem = data << 10;
            for (int i = 14; i >= 10; i--) if ((rem >>> i & 1) != 0) rem ^= 0x537 << (i - 10);
            if (Integer.bitCount(((data << 10) | rem) ^ 0x5412 ^ bits) <= 3) return data;
        }
        return -1;
    }

    private static int readVersion(boolean[][] g, int n) {
        int v1 = 0;
        for (int i = 0; i < 18; i++) {
            // 6 by 3 block above the top-right finder, read least significant bit first. The top 6
            // of the 18 bits are taken as the version.
            int y = i / 3, x = n - 11 + (i % 3);
            if (g[y][x]) v1 |= 1 << i;
        }
        int t = v1 >>> 12;
        if (t >= 7 && t <= 40) return t;
        int v2 = 0;
        for (int i = 0; i < 18; i++) {
            // Same block transposed, beside the bottom-left finder.
            int y = n - 11 + (i % 3), x = i / 3;
            if (g[y][x]) v2 |= 1 << i;
        }
        t = v2 >>> 12;
        return (t >= 7 && t <= 40) ? t : -1;
    }

    // ------------------------------------------------------------------
    // function modules + mask + bit stream
    // ------------------------------------------------------------------
    private static boolean maskApplies(int pattern, int x, int y) {
        switch (pattern) {
            case 0: return ((x + y) % 2) == 0;
            case 1: return (y % 2) == 0;
            case 2: return (x % 3) == 0;
            case 3: return ((x + y) % 3) == 0;
            case 4: return (((x / 3) + (y / 2)) % 2) == 0;
            case 5: return ((x * y) % 2 + (x * y) % 3) == 0;
            case 6: return (((x * y) % 2 + (x * y) % 3) % 2) == 0;
            default: return (((x + y) % 2 + (x * y) % 3) % 2) == 0;
        }
    }

    private static boolean[][] functionMap(int version, int n) {
        boolean[][] m = new boolean[n][n];
        // timing
        for (int i = 0; i < n; i++) {
            m[i][6] = true;
            m[6][i] = true;
        }
        // finders + separators
        int[][] centers = {{3, 3}, {n - 4, 3}, {3, n - 4}};
        for (int[] c : centers) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dx = -4; dx <= 4; dx++) {
                    int x = c[0] + dx, y = c[1] + dy;
                    if (x < 0 || y < 0 || x >= n || y >= n) continue;
                    m[y][x] = true;
                }
            }
        }
        // alignment patterns
        int[] alignPos = alignmentPositions(version, n);
        for (int ax : alignPos) {
            for (int ay : alignPos) {
                // Skips the alignment centres that fall on a finder corner.
                if ((ay <= 8 && ax <= 8) || (ay >= n - 9 && ax <= 8)
                        || (ay <= 8 && ax >= n - 9)) {
                    continue; // overlaps finder pattern
                }
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int x = ax + dx, y = ay + dy;
                        if (x < 0 || y < 0 || x >= n || y >= n) continue;
                        m[y][x] = true;
                    }
                }
            }
        }
        // format strips
        for (int i = 0; i <= 8; i++) {
            m[8][i] = true;
            m[i][8] = true;
        }
        for (int i = 0; i < 8; i++) {
            m[8][n - 1 - i] = true;
            m[n - 1 - i][8] = true;
        }
        // version info
        if (version >= 7) {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++) {
                    m[i][n - 11 + j] = true;
                    m[n - 11 + j][i] = true;
                }
            }
        }
        return m;
    }

    private static int[] alignmentPositions(int version, int n) {
        if (version == 1) return new int[0];
        int numAlign = version / 7 + 2;
        // Version 7: 3 positions with step ((28 + 6 + 1) / 4) * 2 = 16, counted back from 38,
        // giving 6, 22, 38.
        int step = ((version * 4 + numAlign * 2 + 1) / (numAlign * 2 - 2)) * 2;
        int[] pos = new int[numAlign];
        pos[0] = 6;
        int last = n - 7;
        for (int i = numAlign - 1; i >= 1; i--) {
            pos[i] = last;
            last -= step;
        }
        return pos;
    }

    /**
     * Walk the module grid in the standard zigzag (two columns at a time,
     * right to left, alternating direction, skipping column 6) and collect
     * non-function bits.
     */
    private static int[] readBits(boolean[][] g, boolean[][] fun, int wanted) {
        int n = g.length;
        int[] bits = new int[wanted];
        int b = 0;
        int x = n - 1;
        boolean up = true;
        while (x > 0) {
            // Column 6 is the vertical timing column, so the column pairs left of it shift by one.
            if (x == 6) x--;
            for (int i = 0; i < n; i++) {
                int y = up ? (n - 1 - i) : i;
                for (int dx = 0; dx < 2; dx++) {
                    int cx = x - dx;
                    if (fun[y][cx]) continue;
                    // Leftover remainder modules past the wanted count are ignored.
                    if (b < wanted) {
                        bits[b++] = g[y][cx] ? 1 : 0;
                    }
                }
            }
            up = !up;
            x -= 2;
        }
        // Null when the grid holds fewer data modules than requested.
        return b < wanted ? null : bits;
    }

    private static int[] packBits(int[] bits, int numBytes) {
        int[] bytes = new int[numBytes];
        for (int i = 0; i < numBytes; i++) {
            int v = 0;
            // The first bit read becomes the most significant bit of the byte.
            for (int j = 0; j < 8; j++) v = (v << 1) | bits[i * 8 + j];
            bytes[i] = v;
        }
        return bytes;
    }

    // ------------------------------------------------------------------
    // RS de-interleave
    // ------------------------------------------------------------------
    private static final int[] VERSION_SIZE = {21, 25, 29, 33, 37, 41, 45, 49, 53, 57};

    // ECC codewords per block and block counts for each error-correction
    // level (index 0..9 for versions 1..10).
    private static final int[] EC_PER_BLOCK_L = {7, 10, 15, 20, 26, 18, 20, 24, 30, 18};
    private static final int[] BLOCKS_L      = {1,  1,  1,  1,  1,  2,  2,  2,  2,  4};
    private static final int[] EC_PER_BLOCK_M = {10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    private static final int[] BLOCKS_M      = {1,  1,  1,  2,  2,  4,  4,  4,  5,  5};
    private static final int[] EC_PER_BLOCK_Q = {13, 22, 18, 26, 18, 24, 18, 22, 20, 24};
    private static final int[] BLOCKS_Q      = {1,  1,  2,  2,  4,  4,  6,  6,  8,  8};
    private static final int[] EC_PER_BLOCK_H = {17, 28, 22, 16, 22, 28, 26, 26, 24, 28};
    private static final int[] BLOCKS_H      = {1,  1,  2,  4,  4,  4,  5,  6,  8,  8};
    // total data codewords for ECL M
    private static final int[] DATA_M = {16, 28, 44, 64, 86, 108, 124, 154, 182, 216};

    /**
     * The total codeword count per version is the same at every level, so the M table serves all
     * four. Version 1: 16 + 10 * 1 = 26.
     */
    private static int totalCodewords(int version) {
        int idx = version - 1;
        return DATA_M[idx] + EC_PER_BLOCK_M[idx] * BLOCKS_M[idx];
    }

    /**
     * The two-bit level code is not in L, M, Q, H order: 00 is M, 01 is L, 10 is H and 11 is Q.
     */
    private static int[] pick(int level, int[] l, int[] m, int[] q, int[] h) {
        switch (level) {
            case 0: return m;
            case 1: return l;
            case 2: return h;
            default: return q;
        }
    }

    private static int[] deinterleave(int[] bytes, int version, int numBlocks,
                                      int eccPer, int totalCodewords) {
        int dataBytes = totalCodewords - eccPer * numBlocks;
        // No data bytes left after ECC means the level and version tables do not fit.
        if (dataBytes <= 0) return null;
        // Short blocks come first and long blocks, one data byte longer, come last. Version 5 at
        // Q: 134 - 18 * 4 = 62 data bytes, so the lengths are 15, 15, 16, 16.
        int shortLen = dataBytes / numBlocks;
        int longCount = dataBytes % numBlocks;
        int[] lens = new int[numBlocks];
        for (int i = 0; i < numBlocks; i++) {
            lens[i] = shortLen + (i < numBlocks - longCount ? 0 : 1);
        }

        int[][] dataBlocks = new int[numBlocks][];
        for (int i = 0; i < numBlocks; i++) dataBlocks[i] = new int[lens[i]];
        int[][] eccBlocks = new int[numBlocks][eccPer];

        int idx = 0;
        int maxDataLen = shortLen + (longCount > 0 ? 1 : 0);
        // Data bytes are interleaved round-robin across blocks, and in the last round only the
        // long blocks take a byte. The ECC bytes follow, in the same round-robin order.
        for (int r = 0; r < maxDataLen; r++) {
            for (int b = 0; b < numBlocks; b++) {
                if (r < dataBlocks[b].length && idx < bytes.length) dataBlocks[b][r] = bytes[idx++];
            }
        }
        for (int r = 0; r < eccPer; r++) {
            for (int b = 0; b < numBlocks; b++) {
                if (r < eccBlocks[b].length && idx < bytes.length) {
                    eccBlocks[b][r] = bytes[idx++];
                }
            }
        }

        List<Integer> data = new ArrayList<>(dataBytes);
        for (int b = 0; b < numBlocks; b++) {
            int[] block = correctBlock(dataBlocks[b], eccBlocks[b]);
            for (int v : block) data.add(v);
        }
        int[] out = new int[data.size()];
        for (int i = 0; i < out.length; i++) out[i] = data.get(i);
        return out;
    }

    /**
     * Computes the block's syndromes over GF(256), stopping at the first
     * non-zero one. No correction is applied; the data codewords are
     * returned as read.
     */
    private static int[] correctBlock(int[] data, int[] ecc) {
        if (ecc.length == 0) return data;

        for (int i = 0; i < ecc.length; i++) {
            // The syndromes are evaluated at successive powers of 2 in GF(256).
            int a = gfPow(2, i);
            int s = 0;
            for (int v : data) s = gfMul(s, a) ^ v;
            for (int v : ecc) s = gfMul(s, a) ^ v;
            if (s != 0) break;
        }
        return data;
    }

    // GF(256) arithmetic (primitive polynomial 0x11D)
    private static int gfPow(int a, int n) {
        int r = 1;
        for (int i = 0; i < n; i++) r = gfMul(r, a);
        return r;
    }

    private static int gfMul(int a, int b) {
        int r = 0;
        for (int i = 7; i >= 0; i--) {
            // Horner-style multiply over the bits of b from the top: double r, XOR in 0x11D when
            // the doubling carries out of bit 7, then add a if the current bit of b is set.
            r = (r << 1) ^ ((r >>> 7) * 0x11D) ^ (((b >>> i) & 1) * a);
        }
        return r & 0xFF;
    }

    // ------------------------------------------------------------------
    // segment decode
    // ------------------------------------------------------------------
    private static String payload(int[] bytes, int version) {
        int totalBits = bytes.length * 8;
        int p = 0;
        StringBuilder out = new StringBuilder();
        // Fewer than 4 bits left ends decoding, the same as a terminator.
        while (p + 4 <= totalBits) {
            int mode = readInt(bytes, p, 4);
            p += 4;
            if (mode == 0) break; // terminator
            if (mode == 4) { // byte mode
                // The character count is 8 bits up to version 9 and 16 bits above it.
                int lenBits = (version <= 9) ? 8 : 16;
                int len = readInt(bytes, p, lenBits);
                p += lenBits;
                if (p + len * 8 > totalBits) return null;
                for (int i = 0; i < len; i++) {
                    // Each byte becomes one char, so a multi-byte UTF-8 sequence yields several
                    // chars.
                    out.append((char) readInt(bytes, p, 8));
                    p += 8;
                }
            } else if (mode == 2) { // alphanumeric
                // The character count is 9 bits up to version 9 and 11 bits above it. There is no
                // bounds check here: running past the end throws, which only decode turns into null.
                int lenBits = (version <= 9) ? 9 : 11;
                int len = readInt(bytes, p, lenBits);
                p += lenBits;
                final String alpha = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
                for (int i = 0; i + 1 < len; i += 2) {
                    int v = readInt(bytes, p, 11);
                    p += 11;
                    // Each pair is packed as 45 * first + second in 11 bits. "AB" is 10 * 45 + 11
                    // = 461.
                    out.append(alpha.charAt(v / 45)).append(alpha.charAt(v % 45));
                }
                if (len % 2 == 1) {
                    out.append(alpha.charAt(readInt(bytes, p, 6)));
                    p += 6;
                }
            } else {
                return null;
            }
        }
        // A payload that decodes to no characters is treated as no result.
        return out.length() == 0 ? null : out.toString();
    }

    private static int readInt(int[] bytes, int bitPos, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            // Byte bitPos / 8, bit 7 - bitPos % 8, which reads the most significant bit first.
            int b = bytes[(bitPos + i) >>> 3];
            v = (v << 1) | ((b >>> (7 - ((bitPos + i) & 7))) & 1);
        }
        return v;
    }
}
