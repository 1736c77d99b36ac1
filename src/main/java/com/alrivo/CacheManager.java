/*
 * Keeps the files of web games in local storage and serves them back to a request interceptor, so
 * a game can run from disk instead of a CDN. init submits runInit to the shared executor, which
 * restores known games and their file lists, reloads the saved download state and then starts a
 * scan that removes unlisted files. bindEntry ties a named ResourceEntry to a Game and triggers
 * checkVersion, which loads or fetches the game's ListDocuments.txt and queues the game in
 * pendingGames. A periodic task drains that queue through checkUpdate, which fetches either
 * game.zip or the missing files one by one through four global download slots. Each content item
 * is a CachedFile keyed by MD5 in filesByHash, verified after download and shared by every game
 * path that lists it through hard links, OS links, symbolic links or copies. Nearly all state is
 * static and reached from executor threads, so the atomic flags and concurrent maps guard against
 * duplicate work.
 */
package com.alrivo;

import android.os.Build;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.spi.FileSystemProvider;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CacheManager {

	/**
	 * Counts requests that interceptRequest leaves to the network; it is only read back in log
	 * messages.
	 */
	static int missCount;
	/**
	 * Counts local-mode requests that reached interceptRequest but could not be mapped to a game
	 * path.
	 */
	static int interceptCount;
	/**
	 * Incremented only by the pre-Android-O stream copy in copyFile; the Files.copy branch does
	 * not count.
	 */
	static int filesCopied;
	/**
	 * Each of these three flags is set after the first attempt of its link method in linkToOthers,
	 * whether or not it worked; together with the matching counter it decides whether that method
	 * is tried again.
	 */
	static boolean hardLinkUnsupported;
	static boolean osLinkUnsupported;
	static boolean symlinkUnsupported;
	/**
	 * Successful link counts; a non-zero count keeps a link method enabled even after its
	 * unsupported flag is set.
	 */
	static int osLinkCount;
	static int hardLinkCount;
	static int symlinkCount;
	/**
	 * When true, diagnostics go to debugWriter instead of the Android log, so debugWriter must be
	 * set before any code path that checks this flag.
	 */
	static boolean debugLog;
	/**
	 * downloadMissing gives up on a failed file once its attempts exceed this value, so with 3 a
	 * file gets four network attempts before error 9 is posted.
	 */
	static int maxRetries = 3;
	/**
	 * The periodic runPendingUpdates task; null means none is scheduled. scheduleUpdate creates it
	 * and runPendingUpdates cancels and clears it once the queue is empty.
	 */
	static ScheduledFuture<?> updateTask;
	/**
	 * Set by init and used for almost every asynchronous step, so init must run before bindEntry,
	 * downloads or saves.
	 */
	static ScheduledExecutorService executor;
	/**
	 * initError stays null until runInit finishes, then holds "" on success or a short description
	 * of the failure; awaitState returns it.
	 */
	static boolean initialized;
	static String initError;
	static StatsReporter reporter;
	/**
	 * Set at the end of startup; checkUpdate does nothing before this, so no download starts while
	 * state is still being restored.
	 */
	static boolean ready;
	static PrintWriter debugWriter;
	/**
	 * Counts registerFile calls that found content already registered under the same key.
	 */
	static int duplicateCount;
	/**
	 * Maps a game-local path to its content. Keys carry no game code, so two games sharing a path
	 * share one entry, and registerPath logs when different content replaces it.
	 */
	static ConcurrentHashMap<String, CachedFile> filesByPath = new ConcurrentHashMap<String, CachedFile>();
	static File cacheDir;
	/**
	 * Games that still have work; processPending serves one game per tick from this queue.
	 */
	static ConcurrentLinkedQueue<Game> pendingGames = new ConcurrentLinkedQueue<Game>();
	static ConcurrentHashMap<String, ResourceEntry> entriesByName = new ConcurrentHashMap<String, ResourceEntry>();
	static int updateIntervalMs = 1500;
	/**
	 * Files whose content was already present when a list was loaded; flushFiles later calls
	 * retryCopy on each so its other targets are linked.
	 */
	static ConcurrentHashMap<Md5Key, CachedFile> pendingFiles = new ConcurrentHashMap<Md5Key, CachedFile>();
	/**
	 * Lets runInit run only once and also serves as the monitor that awaitState waits on.
	 */
	static AtomicBoolean startRequested = new AtomicBoolean();
	/**
	 * Lets only one scanUnused run at a time; it is set by scanUnused and not cleared anywhere in
	 * this class, so later calls do no work.
	 */
	static AtomicBoolean cleanupRunning = new AtomicBoolean();
	/**
	 * Registry of every known content item by MD5 key; items without a real digest get a
	 * counter-based key from registerFile.
	 */
	private static final ConcurrentHashMap<Md5Key, CachedFile> filesByHash = new ConcurrentHashMap<Md5Key, CachedFile>();
	/**
	 * Four global download slots shared by all games; assignSlot fills one and releaseSlot clears
	 * it when the download ends.
	 */
	static CachedFile[] activeSlots = new CachedFile[4];
	/**
	 * Source of the counter-based keys that registerFile gives to files without a digest.
	 */
	static AtomicInteger idCounter = new AtomicInteger();

	/**
	 * Bytes returned as the image/png body when a request for favicon.ico matches no CDN base.
	 */
	static byte[] faviconBytes = hexToBytes
			("89504E470D0A1A0A0000000D4948445200000001000000010100000000"
			+"376EF924000000097048597300001C2000001C2001CD0F9B9E000000"
			+"206348524D00007A25000080830000F9FF000080E9000075300000EA"
			+"6000003A980000176F925FC546000000104944415478DA62F80F0000"
			+"00FFFF030001010100CC6333CB0000000049454E44AE426082");
	
	/**
	 * Uses only the low four bits, so the upper bits of a sign-extended byte are ignored; 0..9 map
	 * to digits and 10..15 to upper-case 'A'..'F', for example 11 becomes 'B'.
	 */
	static char toHexDigit(int d){
		d = d & 0x0f;
		if(d > 9){
			d = d - 10;
			return (char) ('A' + d); 
		}
		return (char)('0' + d);
	}

	/**
	 * Accepts both letter cases and throws IllegalStateException for any other character, which
	 * makes hexToBytes reject malformed strings.
	 */
	static int fromHexDigit(char c){
		if('0' <= c && c <= '9'){
			return c - '0';
		}
		if('A' <= c && c <= 'F'){
			return c - 'A' + 10;
		}
		if('a' <= c && c <= 'f'){
			return c -'a' + 10;
		}
		throw new IllegalStateException("unexpected char:"+Integer.toHexString(c));
	}

	// deletes files that are not listed for the game, keeping links of shared files valid
	static int deleteUnused(String localRootPath, Game game, File dir) {
		// Recursively walks a game directory and deletes every file that the game no longer lists,
		// returning the number deleted. startLen cuts the game directory prefix so the remainder
		// begins with a slash, for example root "/c/g" and file "/c/g/js/a.js" give "/js/a.js".
		int startLen = localRootPath.length();
		File[] files = dir.listFiles();
		int deleted = 0;
		for(File entry: files){
			if(entry.isDirectory()){
				deleted += deleteUnused(localRootPath, game, entry);
			}else{
				String localPath = entry.getAbsolutePath().substring(startLen).replace('\\', '/');
				// The list file itself is always kept; any other file is kept when findFileForPath
				// still finds content for its path.
				if(!localPath.equals("/ListDocuments.txt") && game.findFileForPath(localPath) == null){
					try {
						FileInputStream fis = new FileInputStream(entry);
						// The content is hashed to learn whether other paths share it and may be
						// symbolic links pointing at this file.
						byte[] hash = md5Of(new BufferedInputStream(fis));
						Md5Key key = new Md5Key(hash);
						CachedFile cf = filesByHash.get(key);
						// Extra care is only needed when the content is registered and symbolic
						// links are usable; otherwise the file is simply deleted.
						if(cf != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canSymlink())){
							Path ep = entry.toPath();
							if(!Files.readAttributes(ep, BasicFileAttributes.class
										, LinkOption.NOFOLLOW_LINKS).isSymbolicLink()){
								// Collects the resolved paths of all targets of this content and
								// then drops this file's own path, leaving only the copies that
								// live elsewhere.
								HashSet<Path> realPaths = new HashSet<Path>();
								for(FileSpec spec: cf.fileSpecs){
									File f = spec.getFile();
									Path p = f.toPath();
									if(f.exists()){
										p = p.toRealPath();
									}
									realPaths.add(p);
								}
								realPaths.remove(ep.toRealPath());
								// Any remaining copy can serve as the new link target; if none is
								// left, no link is re-pointed.
								Path target = realPaths.isEmpty()?null:realPaths.toArray(new Path[0])[0];
								if(target != null){
									File targetFile = target.toFile();
									boolean moved = false;
									for(FileSpec spec: cf.fileSpecs){
										File f = spec.getFile();
										Path p = f.toPath();
										// A target that is missing from the set resolves to the
										// file being deleted, so if it is a symbolic link it would
										// dangle and is recreated to point at the surviving copy.
										if(!realPaths.contains(f.exists() ? p.toRealPath() : p)){
											if(Files.readAttributes(p, BasicFileAttributes.class
														, LinkOption.NOFOLLOW_LINKS).isSymbolicLink()){
												Files.delete(p);
												if(targetFile == null){
													Files.move(ep, p);
													target = f.toPath();
													targetFile = f;
													moved = true;
													continue;
												}
												Files.createSymbolicLink(p, target);
											}
										}
									}
									if(moved){
										continue;
									}
								}
							}
						}
						// Failures for one file are printed and the walk continues with the next
						// entry.
						entry.delete();
						++deleted;
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			}
		}
		return deleted;
	}
	
	/**
	 * Compares byte by byte as signed values over the length of a, so b must be at least as long;
	 * MD5 keys are always 16 bytes.
	 */
	static int compareBytes(byte[] a, byte[] b){
		for(int i = 0; i < a.length; i++){
			int c = Byte.compare(a[i], b[i]);
			if(c != 0){
				return c;
			}
		}
		return 0;
	}

	public static ResourceEntry findEntry(String name){
		return entriesByName.get(name);
	}

	/**
	 * The new file has no digest, so registerFile gives it a counter-based key and it never merges
	 * with existing content.
	 */
	public static CachedFile createFile() {
		CachedFile cf = new CachedFile();
		registerFile(cf);
		return cf;
	}

	static String toLocalPath(String path, UrlBase base) {
		if(base != null){
			if(path.indexOf('?') == -1){
				if(path.startsWith(base.urlBase)){
					return path.substring(base.urlBase.length());
				}
				try{
					throw new Exception("this should not happen");
				}catch(Throwable th){
					th.printStackTrace();
					return null;
				}
			}
			if(path.indexOf("config.") != -1){
				int end = path.indexOf(".js?t=1");
				if(end != -1){
					end += 3;
					return path.substring(base.urlBase.length(), end);
				}
			}
			// A URL carrying both a token and a game code is treated as the game's start page.
			if(path.indexOf("?token=") != -1 && path.indexOf("gamecode=") != -1){
				return "/index.html";
			}
			return null;
		}
		try {
			throw new Exception("this should not happen");
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a one-line report of the class, message and at most the first five stack frames as
	 * file:method:line, used as the message of error reports sent to listeners.
	 */
	public static String describeThrowable(Throwable th) {
		StackTraceElement[] stes = th.getStackTrace();
		StringBuilder sb = new StringBuilder();
		sb.append(th.getClass().getName());
		sb.append(" : ");
		sb.append(th.getMessage());
		sb.append(" stack:");
		if(stes.length > 0){
			for(int i = 0; i < stes.length && i < 5; i++){
				StackTraceElement ste = stes[i];
				if(ste != null){
					sb.append(' ');
					sb.append(ste.getFileName());
					sb.append(":");
					sb.append(ste.getMethodName());
					sb.append(":");
					sb.append(ste.getLineNumber());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Two upper-case hex digits per byte, high nibble first; {0x0A, (byte)0xFF} gives "0AFF". The
	 * unsigned shift of a negative byte keeps extra high bits, which toHexDigit masks off.
	 */
	public static String toHex(byte[] payload){
		StringBuilder sb = new StringBuilder();
		for(int idx = 0; idx < payload.length; ++idx){
			sb.append(toHexDigit(payload[idx] >>> 4));
			sb.append(toHexDigit(payload[idx]));
		}
		return sb.toString();
	}

	/**
	 * The game is chosen by the URL path, so every entry bound to the same URL shares one Game.
	 * The list path is fixed before the update is queued, and the update itself runs later on the
	 * executor.
	 */
	public static void bindEntry(ResourceEntry entry, 
		String version, String url){
		Game.getOrCreateGame(url).attachEntry(entry);
		entry.game.listPath = url + "/ListDocuments.txt";
		entry.updateLater(version, url);
	}

	static void scheduleUpdate(Game game) {
		// Keeps the game in the queue only once. The first periodic run starts after two intervals
		// (3000 ms with the default) and then repeats every interval.
		if(pendingGames.contains(game)){
			return;
		}
		pendingGames.add(game);
		if(updateTask == null){
			updateTask = executor.scheduleWithFixedDelay(() -> runPendingUpdates(),
					updateIntervalMs * 2, updateIntervalMs, TimeUnit.MILLISECONDS);
		}
	}

	public static void setCacheDir(File dir){
		// Temporary files are purged only on the first assignment, before later downloads can
		// create new ones.
		boolean first = cacheDir == null;
		cacheDir = dir;
		if(first){
			deleteTempFiles();
		}
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	
	public static void init(ScheduledExecutorService p_executor, File dir){
		// The executor is stored before runInit is submitted because initialization itself submits
		// further tasks.
		executor = p_executor;
		setCacheDir(dir);
		p_executor.submit(()->{
			runInit();
		});
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks, closes it and returns the 16-byte MD5
	 * digest.
	 */
	static byte[] md5Of(InputStream is) throws IOException, NoSuchAlgorithmException {
		byte[] buffer = new byte[4096];
		MessageDigest md = MessageDigest.getInstance("MD5");
		while(true){
			int size = is.read(buffer);
			if(size == -1){
				try{
					is.close();
				}catch(Throwable ignored){
				}
				return md.digest();
			}
			md.update(buffer, 0, size);
		}
	}

	/**
	 * Returns the first CDN base of the game whose prefix starts the URL; with overlapping
	 * prefixes the map's iteration order decides, and a null game or no match gives null.
	 */
	private static UrlBase findBase(Game game, String url) {
		if(game != null){
			Enumeration<UrlBase> en = game.cdnBases.elements();
			while(en.hasMoreElements()){
				UrlBase base = en.nextElement();
				if(url.startsWith(base.urlBase)){
					return base;
				}
			}
		}
		return null;
	}

	static Game gameForDir(File dir) {
		return Game.gamesByDir.get(dir);
	}

	/**
	 * Blocks until runInit has finished and returns "" on success or the failure text. An
	 * interrupt is printed and the wait continues.
	 */
	public static String awaitState() {
		if(initError == null 
				&& !initialized){
			synchronized(startRequested){
				while(!initialized){
					try {
						startRequested.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return initError;
	}

	public static String extractGameCode(String url) {
		// Returns the text between "gamecode=" and the next '&' or the end: "?gamecode=ab12&x=1"
		// gives "ab12". A URL without the parameter throws.
		int idx = url.indexOf(GAMECODE_PREFIX);
		if(idx == -1){
			throw new IllegalStateException("no game code in the url:"+url);
		}
		idx += GAMECODE_PREFIX.length();
		int end = url.indexOf('&', idx);
		String code;
		if(end != -1){
			code = url.substring(idx, end);
		}else{
			code = url.substring(idx);
		}
		return code;
	}
	
	private static final String GAMECODE_PREFIX = "gamecode=";

	private static void copyFile(File from, File to) throws IOException{
		// Before Android O the bytes are copied through buffered streams; from O on Files.copy is
		// used, which fails when the target already exists because no replace option is passed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			final byte[] buffer = new byte[4096];
			FileInputStream fis = new FileInputStream(from);
			BufferedInputStream bis = new BufferedInputStream(fis);
			FileOutputStream os = new FileOutputStream(to);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			int read;
			while (true) {
				read = bis.read(buffer);
				if (read == -1) {
					break;
				}
				bos.write(buffer, 0, read);
			}
			bos.flush();
			bos.close();
			bis.close();
			++filesCopied;
		}else{
			Files.copy(from.toPath(), to.toPath());
		}
	}

	private static void verifyMd5(byte[] expected, File file) throws Exception{
		// Throws with both hex digests and the file path when the file's MD5 differs from the
		// expected one.
		FileInputStream fis = new FileInputStream(file);
		byte[] actual = md5Of(new BufferedInputStream(fis));
		if(compareBytes(expected, actual) != 0){
			throw new Exception("md5 failed:"+toHex(expected)+":"+toHex(actual)+" "+file.getAbsolutePath());
		}
	}
	
	public static ResourceEntry getOrCreateEntry(String resName){
		// putIfAbsent makes concurrent callers end up with one shared entry for the same name; the
		// new entry's url starts out equal to its directory name.
		ResourceEntry entry = findEntry(resName);
		if(entry == null){
			entry = new ResourceEntry("name for "+resName, resName);
			ResourceEntry old = entriesByName.putIfAbsent(resName, entry);
			if(old != null){
				entry = old;
			}
		}
		return entry;
	}
	
	public static boolean isInitialized() {
		return initialized;
	}

	private static boolean isDownloading(Game game){
		// True when any slot holds a file that this game lists, matched by object or by game code.
		for(CachedFile cf: activeSlots){
			if(cf != null && cf.isUsedBy(game)){
				return true;
			}
		}
		return false;
	}

	// puts the file into a free download slot, preferring the least used CDN base of its games
	private static synchronized int assignSlot(CachedFile cf){
		// Picks a free global slot and a CDN base with room for the file, records both on the file
		// and returns the slot index, or -1. A file that already holds a slot just gets its index
		// back.
		if((cf.state & CachedFile.STATE_IN_SLOT) != 0){
			for(int idx = 0; idx < activeSlots.length; idx++){
				if(activeSlots[idx] == cf){
					return idx;
				}
			}
			System.out.println("this should not happen");
			return -1;
		}
		// The candidate bases are the union of the CDN bases of every game that lists this
		// content.
		HashSet<UrlBase> set = new HashSet<UrlBase>();
		for(FileSpec spec: cf.fileSpecs){
			set.addAll(spec.game.cdnBases.values());
		}
		UrlBase[] bases = set.toArray(new UrlBase[0]);
		if(bases.length <= 0){
			return -1;
		}
		// Only the first free global slot is considered. In round r a base qualifies only when it
		// has at most r files, so the least loaded base wins: with base A holding 2 files and base
		// B none, round 0 picks B.
		for(int slot = 0; slot < activeSlots.length; slot++){
			if(activeSlots[slot] == null){
				int rounds = 1;
				for(int round = 0; round < rounds; round++){
					for(UrlBase base: bases){
						// The number of rounds grows to the largest per-base slot count, so bases
						// can fill up to their four slots.
						if(base.slots.length > rounds){
							rounds = base.slots.length;
						}
						int used = base.countUsed();
						if(used < base.slots.length && used <= round){
							for(FileSpec spec: cf.fileSpecs){
								// The base must belong to a game that lists the file, so the
								// recorded spec path is valid under that base's URL.
								if(spec.game == base.game){
									for(int pos = 0; pos < base.slots.length; pos++){
										if(base.slots[pos] == null){
											cf.slotIndex = slot;
											activeSlots[slot] = cf;
											cf.slotSpec = spec;
											cf.base = base;
											cf.slotPos = pos;
											base.slots[pos] = cf;
											cf.state |= CachedFile.STATE_IN_SLOT;
											return slot;
										}
									}
								}
							}
						}
					}
				}
				// A free global slot exists but no base has room, so the caller backs off and the
				// file stays pending.
				return -1;
			}
		}
		return -1;
	}

	public static void scanUnusedAsync(){
		executor.submit(()->{
			scanUnused();
		});
	}

	public static byte[] hexToBytes(String str){
		// Converts pairs of hex digits in either case to bytes: "0aFF" gives {0x0A, (byte)0xFF}.
		// An odd length or a non-hex character throws IllegalStateException.
		char[] sa = str.toCharArray();
		if((sa.length % 2) != 0){
			throw new IllegalStateException("length not right:"+sa.length
					+" "+str);
		}
		byte[] ba = new byte[sa.length/2];
		for(int idx = 0; idx < sa.length; idx+= 2){
			int hi = fromHexDigit(sa[idx]) & 0x0f;
			int lo = fromHexDigit(sa[idx+1]) & 0x0f;
			ba[idx/2] = (byte)((hi << 4) + lo);
		}
		return ba;
	}

	public static String getStatsJson(){
		// The reporter is created on first use and its counters are reset by each report.
		if(reporter == null){
			reporter = new StatsReporter();
		}
		return reporter.buildReport();
	}

	public static String getVersionId(String nativeGameDirName){
		// Reports "0" when no game is bound to the entry yet; otherwise the version of the list
		// loaded locally.
		ResourceEntry entry = getOrCreateEntry(nativeGameDirName);
		String ver = entry.game == null?"0":entry.game.getLocalVersion();
		Log.e("Mcache", "getVersionId for "+nativeGameDirName+":"+ver);
		return ver;
	}

	private static void releaseSlot(CachedFile cf){
		// Clears the file from its base slot and its global slot and drops the in-slot bit.
		// Errors, such as a file that never got a base, are printed.
		try{
			cf.base.slots[cf.slotPos] = null;
			activeSlots[cf.slotIndex] = null;
			cf.state &= ~CachedFile.STATE_IN_SLOT;
		}catch(Throwable th){
			th.printStackTrace();
		}
	}
	
	public static int canLoadFromLocal(String nativeGameDirName){
		// Returns the game's progress percent, the larger of zip and file progress, or 0 when no
		// game is bound.
		ResourceEntry entry = findEntry(nativeGameDirName);
		if(entry == null){
			entry = getOrCreateEntry(nativeGameDirName);
		}
		int per = entry.game != null?
					entry.game.getProgress()
				:0;
		Log.e("Mcache", "canLoadFromLocal for "+nativeGameDirName+":% "+per);
		return per;
	}

	// returns the file already registered with the same md5 after merging cf into it, or null if cf was added
	private static CachedFile registerFile(CachedFile cf){
		// Adds the file to filesByHash, or merges it into content already registered with the same
		// key and returns that existing file; null means cf itself was added. A file without a
		// digest gets a counter key packed into its first four bytes.
		if(cf.md5 == null){
			cf.md5 = new Md5Key(idCounter.incrementAndGet());
		}
		CachedFile existing = filesByHash.putIfAbsent(cf.md5, cf);
		if(existing != null){
			duplicateCount++;
			// Specs are merged one by one; addSpec drops a spec with the same local path in the
			// same game.
			if(!cf.fileSpecs.isEmpty()){
				for(FileSpec spec: cf.fileSpecs){
					existing.addSpec(spec);
				}
			}
			// Metadata is only filled in where the existing file lacks it, so the first known
			// values win.
			if(existing.contentType == null){
				existing.contentType = cf.contentType;
			}
			if(existing.contentEncoding == null){
				existing.contentEncoding = cf.contentEncoding;
			}
			if(existing.size == 0){
				existing.size = cf.size;
			}
		}
		return existing;
	}

	public static void startup() {
		// Restores games from dirs_games.txt, then loads each game's list; a failure in one game
		// is printed and the others still load. ready is set last so checkUpdate waits for this.
		Game.loadGameDirs();
		Enumeration<Game> en = Game.gamesByDir.elements();
		int idx = 0;
		while(en.hasMoreElements()){
			++idx;
			Game g = en.nextElement();
			try {
				g.loadConfig();
				Log.i("Mcache", idx+" "+g.gameCode+" need download: "+g.pendingByPath.size()
						+"/"+g.fileCount+" downloaded:"+g.percent+"%");
			}catch(Throwable th){
				th.printStackTrace();
			}
		}
		flushPendingFiles();
		ready = true;
	}
	
	static void flushPendingFiles() {
		// Submits flushFiles only when there is something to relink.
		if(!pendingFiles.isEmpty()){
			executor.submit(()->{
				flushFiles();
			});
		}
	}

	public static void loadState() {
		// Restores download state from "state", or from "state.bak" when the first is missing or
		// empty. Each line is "<md5 hex>,<state bits>,<retry count>" describing a file named by
		// its hex digest in cacheDir; a line like "<md5>,4,0" marks verified content. Any failure
		// is rethrown, which runInit turns into initError.
		try{
			File f = new File(cacheDir, "state");
			if(!f.exists() || f.length() == 0){
				File bak = new File(cacheDir, "state.bak");
				if(bak.length() != 0){
					f = bak;
				}
			}
			if(f.exists() && f.length() != 0){
				if(debugLog){
					debugWriter.println("state file "+f.getAbsolutePath()+" length:"+f.length());
				}else{
					Log.i("Mcache", "state file "+f.getAbsolutePath()+" length:"+f.length());
				}
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fis, "utf8");
				BufferedReader br = new BufferedReader(isr);
				String line;
				int idx = 0;
				while( (line = br.readLine()) != null){
					if(debugLog){
						debugWriter.println("load state  #"+idx+": "+line);
						debugWriter.flush();
					}else{
						Log.i("Mcache", "load state #"+idx+": "+line);
					}
					String[] sa = line.split(",");
					String md5 = sa[0];
					File cachedFile = new File(cacheDir, md5);
					CachedFile ce = new CachedFile(cachedFile);
					ce.md5 = new Md5Key(hexToBytes(md5));
					ce.state = Integer.parseInt(sa[1]);
					ce.retryCount = Integer.parseInt(sa[2]);
					// Verified content takes its size from the file; unverified content treats the
					// file length as bytes already downloaded.
					if((ce.state & CachedFile.STATE_VERIFIED) != 0){
						ce.size = (int) cachedFile.length();
					}else{
						ce.downloadedBytes = cachedFile.length();
					}
					registerFile(ce);
					++idx;
				}
				br.close();
				fis.close();
				if(debugLog){
					debugWriter.println("state lines:"+idx);
					debugWriter.flush();
				}else{
					Log.i("Mcache", "state lines:"+idx);
				}
			}
		}catch(Throwable th){
			th.printStackTrace();
			throw new IllegalStateException(th);
		}
	}

	private static boolean isSpecialPath(String path){
		// These paths get a timestamp query in download so each request URL differs.
		return path.equals("/ListDocuments.txt") || path.equals("/index.html") || path.equals("/game.zip");
	}

	static void resetDownloadCounts() {
		// Clears the retry count of every registered file; the attempts counter is not touched.
		Enumeration<CachedFile> en = filesByHash.elements();
		while(en.hasMoreElements()){
			CachedFile cf = en.nextElement();
			cf.retryCount = 0;
		}
	}
	
	static int countFreeSlots(){
		int free = 0;
		for(CachedFile cf: activeSlots){
			if(cf == null){
				++free;
			}
		}
		return free;
	}

	static void deleteTempFiles() {
		// Removes only files ending in ".tmp" at the top level of cacheDir.
		File[] files = cacheDir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				if(name.endsWith(".tmp")){
					return true;
				}
				return false;
			}
		});
		for(File f: files){
			f.delete();
		}
	}

	static void processPending() {
		// Walks the queue, dropping games that need nothing (no pending paths and the wanted
		// version is the local one). checkUpdate runs for the first game that still needs work and
		// the method returns, so one game is served per call; if checkUpdate throws, the next game
		// is tried.
		if(!pendingGames.isEmpty()){
			Iterator<Game> en = pendingGames.iterator();
			while(en.hasNext()){
				Game game = en.next();
				if(game.pendingByPath.isEmpty()
						&& game.versionWanted != null && game.versionWanted.equals(game.versionLocal)){
					en.remove();
					continue;
				}
				try {
					game.checkUpdate();
					return;
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}
	}
		
	static boolean canHardLink(){
		// True until the first attempt flags the method unsupported, after that only if some
		// attempt succeeded: a first hard link that fails leaves the flag set and the count 0, so
		// hard links are never tried again.
		return !hardLinkUnsupported || hardLinkCount > 0;
	}
	
	static boolean canOsLink(){
		return !osLinkUnsupported || osLinkCount > 0;
	}
	
	static boolean canSymlink(){
		return !symlinkUnsupported || symlinkCount > 0;
	}
	
	private static void flushFiles(){
		// Each entry is removed before its retry, so a file added again during the pass is handled
		// by a later flush.
		try{
			Enumeration<Md5Key> en = pendingFiles.keys();
			while(en.hasMoreElements()){
				Md5Key md5 = en.nextElement();
				CachedFile cf = pendingFiles.remove(md5);
				if(cf != null){
					try {
						cf.retryCopy();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}catch(Throwable th){
			th.printStackTrace();
		}
	}

	private static void scanUnused() {
		// Scans every game directory under cacheDir that maps to a known game; directories of
		// unknown games are left alone.
		if(cleanupRunning.compareAndSet(false, true)){
			try{
				File[] dirsAll = cacheDir.listFiles();
				long totalDeleted = 0;
				for(File dirSpec: dirsAll){
					if(dirSpec.isDirectory()){
						try{
							Game game = gameForDir(dirSpec);
							if(game != null){
								totalDeleted += deleteUnused(dirSpec.getAbsolutePath(), game, dirSpec);
							}
						}catch(Throwable th){
							th.printStackTrace();
						}
					}
				}
				Log.i("Mcache", "unused delete:"+totalDeleted);
			}catch(Throwable th){
				th.printStackTrace();
			}
		}
	}

	private static void runInit(){
		// The compareAndSet makes only the first call do the work. State loading follows startup,
		// so saved entries merge into files registered from the lists. initialized is set and
		// waiters are woken even when a step fails.
		if(startRequested.compareAndSet(false, true)){
			try {
				startup();
				loadState();
				scanUnusedAsync();
				initError = "";
			} catch (Throwable th) {
				initError = describeThrowable(th);
				th.getStackTrace();
			}
			initialized = true;
			synchronized(startRequested){
				startRequested.notifyAll();
			}
		}
	}

	private static void runPendingUpdates(){
		// Cancels the periodic task once the queue is empty; the next scheduleUpdate starts a new
		// one.
		try{
			processPending();
			if(pendingGames.isEmpty() && updateTask != null){
				updateTask.cancel(false);
				updateTask = null;
			}
		}catch(Throwable th){
			th.printStackTrace();
		}
	}

	/**
	 * A caller-facing handle named by dirName that is tied to one game and carries the listener
	 * that receives progress, error and completion events.
	 */
	public static class ResourceEntry{
		public Game game;
		EntryListener listener;
		public String name;
		public String dirName;
		public String url;

		ResourceEntry(String name, String dirName){
			this.name = name;
			this.dirName = dirName;
			this.url = dirName;
		}

		private void applyUpdate(String url, String version) {
			// Runs on the executor: moves old files into the game directory, registers the CDN
			// base, records the wanted version and checks it. Errors are printed and not rethrown.
			try{
				migrateLegacyFiles();
				UrlBase urlBase = game.getOrCreateBase(url);
				game.versionWanted = version;
				game.checkVersion(urlBase);
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		void migrateLegacyFiles() {
			// Files under the entry's old directory are moved into the directory named by the game
			// code. Deleting the old directory succeeds only if it is empty afterwards.
			File oldDir = new File(cacheDir, dirName);
			if(oldDir.exists()){
				File targetDir = new File(cacheDir, game.gameCode);
				try {
					moveFiles(oldDir, oldDir.getAbsolutePath(), targetDir);
					oldDir.delete();
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}

		public void setListener(EntryListener listener){
			this.listener = listener;
		}

		void moveFiles(File dir, String rootPath, File targetDir){
			// Every source file ends up moved or deleted: an existing target wins, symbolic links
			// are not moved on Android O and later, and a failed rename also leads to deletion.
			File[] files = dir.listFiles();
			int idx = rootPath.length();
			for(File f: files){
				if(f.isDirectory()){
					moveFiles(f, rootPath, targetDir);
				}else{
					String subPath = f.getAbsolutePath().substring(idx);
					File targetFile = new File(targetDir, subPath);
					if(!targetFile.exists()){
						File parent = targetFile.getParentFile();
						if(!parent.exists()){
							parent.mkdirs();
						}
						boolean move;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
							move = false;
							try {
								move = !Files.readAttributes(f.toPath(), BasicFileAttributes.class
											, LinkOption.NOFOLLOW_LINKS).isSymbolicLink();
							} catch (IOException e) {
							}
						}else{
							move = true;
						}
						if(move && f.renameTo(targetFile)){
							continue;
						}
					}
				}
				f.delete();
			}
		}

		public void updateLater(String version, String url) {
			// The update runs on the executor, so the caller does not wait for list loading or
			// downloads.
			executor.submit(()->{
				applyUpdate(url, version);
			});
		}
	}

	/**
	 * Key for content maps; equality and hash code use the bytes of the digest, so equal digests
	 * from different arrays find the same entry.
	 */
	static class Md5Key implements Comparable{
		byte[] hash;
		/**
		 * Builds a counter key with the value in the first four bytes, big-endian, and the other
		 * twelve zero: 1 gives 00 00 00 01 followed by twelve zero bytes.
		 */
		public Md5Key(int key){
			hash = new byte[16];
			ByteBuffer bb = ByteBuffer.wrap(hash);
			bb.putInt(key);
		}
		/**
		 * The array is stored as given, so later changes to it also change this key.
		 */
		public Md5Key(byte[] p_hash){
			if(p_hash == null){
				throw new NullPointerException();
			}
			hash = p_hash;
		}
		/**
		 * A null argument sorts before this key; otherwise the order is a signed byte comparison
		 * of the digests.
		 */
		public int compareKey(Md5Key key) {
			if(key == null){
				return 1;
			}
			if(hash == null){
				if(key.hash == null){
					return 0;
				}
				return 1;
			}else if(key.hash == null){
				return -1;
			}
			return compareBytes(hash, key.hash);
		}
		@Override
		public int compareTo(Object obj) {
			return compareKey((Md5Key)obj);
		}
		
		@Override
		public boolean equals(Object other){
			if(other == this){
				return true;
			}
			if(other == null){
				return false;
			}
			if(other instanceof Md5Key){
				Md5Key key = (Md5Key)other;
				if(hash != null && key.hash != null){
					return compareBytes(hash, key.hash) == 0;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode(){
			if(hash != null){
				return Arrays.hashCode(hash);
			}
			return super.hashCode();
		}
	}

	/**
	 * Answer for an intercepted request; interceptRequest fills it and a null stream means no
	 * body.
	 */
	public static class Response{
		public int status;
		public InputStream stream;
		public String contentType, encoding;
		public Map<String, String> headers;
	}

	/**
	 * One content item, identified by MD5 and shared by every FileSpec (a game and path) that
	 * lists it. It tracks download state, the temp file, the slot it holds and where the finished
	 * copy lives.
	 */
	static class CachedFile implements Comparable{

		/**
		 * The states are bit flags combined with |; STATE_INIT, zero, means no work has started.
		 */
		private static final int 
			STATE_INIT = 0,
			// holds a download slot
			STATE_IN_SLOT = 1,
			// downloaded, md5 is not verified yet
			STATE_DOWNLOADED = 1 << 1, 
			// md5 verified, located at its final place
			STATE_VERIFIED = 1 << 2, 
			STATE_ERROR = 1 << 3;

		/**
		 * isZip marks a game.zip. copyOnly marks a game's list document, which is not moved or
		 * linked and whose temp file is named after the game code.
		 */
		boolean isZip, copyOnly;
		int retryCount;
		int state; 
		// from ListDocuments
		int size;
		Game game;
		/**
		 * Set when moveToTargetsAsync is queued; checkVersion and tryUpdate compare it with
		 * recheckIntervalMs for the list document.
		 */
		long lastDownloadTime;
		Md5Key md5;
		String contentType;
		String contentEncoding;
		/**
		 * The file that is written during download, kept under cacheDir/downloading.
		 */
		File tempFile;
		public int slotIndex;
		public int slotPos;
		public int responseCode;
		// number of bytes in local temp file
		long downloadedBytes;
		UrlBase base;
		FileSpec slotSpec;
		String url;
		/**
		 * Besides reporting, a non-null value ends the wait of other callers blocked in download.
		 */
		Throwable lastError;
		/**
		 * Incremented for each network attempt. loadConfig resets it when the content is
		 * registered again, and a failed zip extraction resets it; downloadMissing gives up once
		 * it exceeds maxRetries.
		 */
		int attempts;
		boolean failed;
		/**
		 * Number of concurrent downloadGameZip callers for this zip; unzipGameZip deletes the temp
		 * file only when it is 1.
		 */
		AtomicInteger users = new AtomicInteger();
		/**
		 * Allows only one thread at a time to run the body of download for this file.
		 */
		AtomicBoolean downloading = new AtomicBoolean();
		ConcurrentLinkedQueue<FileSpec> fileSpecs = new ConcurrentLinkedQueue<FileSpec>();
		HashMap<String, String> responseHeaders =
				new HashMap<String, String>();
		/**
		 * These flags stop two threads from linking or unzipping the same content at once.
		 */
		private AtomicBoolean copying = new AtomicBoolean();
		AtomicBoolean unpacking = new AtomicBoolean();
		File finalFile;

		public CachedFile(){
		}

		/**
		 * Used when restoring state: the file already sits at its final place in cacheDir.
		 */
		public CachedFile(File f) {
			finalFile = f;
		}

		private boolean shouldLink(String localPath) {
			// mp3 files are never symbolically linked; other files are linked only while symbolic
			// links are usable.
			if(localPath.endsWith(".mp3")){
				return false;
			}
			return canSymlink();
		}

		private void downloadSafely() {
			// Downloads through a global slot and turns failures into game errors. The loop looks
			// past IllegalStateException wrappers for the first other cause; a DownloadException
			// without a cause is itself the result, since it extends IllegalStateException.
			try {
				this.download(null, null);
			} catch (Throwable th) {
				try{
					Throwable reported = th;
					Throwable cause = th;
					do{
						if(!(cause instanceof IllegalStateException)){
							reported = cause;
							break;
						}
						cause = cause.getCause();
					}while(cause != null);
					// download has already posted a DownloadException, so here a fatal one only
					// drops the path from the game's pending map.
					if(reported instanceof DownloadException){
						if(((DownloadException)reported).fatal){
							slotSpec.game.pendingByPath.remove(slotSpec.path);
						}
						return;
					}
					// Any other error is recorded on the file, marked as an error and posted as
					// code -1.
					reported.printStackTrace();
					this.lastError = reported;
					this.state |= STATE_ERROR;
					if(debugLog){
						reported.printStackTrace(debugWriter);
						debugWriter.flush();
						debugWriter.println("failed to download:" + this.url);
					}
					slotSpec.game.postError(new DownloadException(-1, describeThrowable(reported)));
				}catch(Throwable th2){
					th2.printStackTrace();
				}
			}
		}

		void moveToTargetsAsync(){
			// Records the time before the move is queued to the executor.
			lastDownloadTime = System.currentTimeMillis();
			executor.submit(()->{
				moveToTargets();
			});
		}
		
		/**
		 * Zip progress is reported only for the game zip.
		 */
		private void updateGameProgress(){
			try {
				if(isZip){
					for(FileSpec spec: fileSpecs){
						spec.game.reportZipProgress();
					}
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		private void notifyDownloaded() {
			// Each listing game is told to notify its entries on the executor.
			for(FileSpec spec: fileSpecs){
				spec.game.scheduleNotify();
			}
		}

		private void notifyReady() {
			// Each listing game schedules a delayed save of its list.
			for(FileSpec spec: fileSpecs){
				spec.game.scheduleSave();
			}
		}

		private void registerWithGames() {
			// Resets the file to its initial state and puts it back as pending in every game that
			// lists it, queuing each game for update; used when retryCopy finds no existing copy.
			this.state = STATE_INIT;
			for(FileSpec spec: fileSpecs){
				spec.game.pendingByPath.put(spec.path, this);
				scheduleUpdate(spec.game);
			}
		}

		// moves the verified temp file to its first target and links the others to it
		private void moveToTargets(){
			// Places a verified download: the temp file is renamed to the first target and the
			// other targets are linked to it. The list document and game.zip are placed elsewhere,
			// so both return at once.
			if(copyOnly){
				return;
			}
			if(isZip){
				return;
			}
			try{
				boolean first = true;
				ArrayList<FileSpec> list = new ArrayList<FileSpec>();
				for(FileSpec spec: fileSpecs){
					File localFile = spec.getFile();
					// An existing target stops the whole move, so no rename or link happens in
					// that case.
					if(localFile.exists()){
						return;
					}
					if(first){
						tempFile.renameTo(localFile);
						this.finalFile = localFile;
						state |= STATE_VERIFIED;
						first = false;
						// Only the first target is reported done here; linkToOthers reports the
						// rest.
						spec.game.onFileDone(this, spec);
						continue;
					}
					list.add(spec);
				}
				if(!list.isEmpty()){
					linkToOthers(finalFile, list);
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		private void reportProgressLater() {
			// Progress is reported only for a zip, through updateGameProgress.
			updateGameProgress();
		}

		public int compareMd5(CachedFile key) {
			// A null argument sorts before this file, and a file without a digest sorts after one
			// that has it.
			if(key == null){
				return 1;
			}
			if(md5 == null){
				if(key.md5 ==null){
					return 0;
				}
				return 1;
			}else if(key.md5 == null){
				return -1;
			}
			return md5.compareKey(key.md5);
		}

		// parses "md5,size,contentType,encoding,path" and returns the path
		String parseLine(String line) {
			// Reads "md5,size,contentType,encoding,path", sets md5, size and contentType and
			// returns the path: "<md5>,120,text/css,utf8,/css/a.css" gives "/css/a.css" with size
			// 120. The encoding field is skipped, and a missing or extra comma throws.
			int len = line.length();
			int keyEnd = 0, valueEnd;
			keyEnd = line.indexOf(',', 0);
			if(keyEnd == -1){
				throw new IllegalStateException("number of fields not right:"+1+" : "+line
						+" gameCode:"+(responseCode));
			}				
			// The first field must be 32 hex digits so the digest is 16 bytes.
			byte[] md5Bytes = hexToBytes(line.substring(0, keyEnd));
			if(md5Bytes.length != 16){
				throw new IllegalStateException("md5 length is not right");
			}
			this.md5 = new Md5Key(md5Bytes);
			int index = 1;
			++keyEnd;
			// index only tracks which field failed, for the error message.
			if(keyEnd < len){
				++index;
			}
			valueEnd = line.indexOf(',', keyEnd);
			if(valueEnd == -1){
				throw new IllegalStateException("number of fields not right:"+index+" : "+line);
			}
			// A non-numeric size throws NumberFormatException.
			size = Integer.parseInt(line.substring(keyEnd, valueEnd));
			keyEnd = (valueEnd + 1);
			if(keyEnd < len){
				++index;
			}
			valueEnd = line.indexOf(',', keyEnd);
			if(valueEnd == -1){
				throw new IllegalStateException("number of fields not right:"+index+" : "+line);
			}
			this.contentType = line.substring(keyEnd, valueEnd);
			keyEnd = valueEnd + 1;
			if(keyEnd < len){
				++index;
			}
			valueEnd = line.indexOf(',', keyEnd);
			if(valueEnd == -1){
				throw new IllegalStateException("number of fields not right:"+index+" : "+line);
			}
			// The fourth field, the encoding, is passed over and contentEncoding stays unchanged.
			keyEnd = valueEnd + 1;
			if(keyEnd < len){
				++index;
			}
			// The path is the rest of the line and must not contain a comma.
			valueEnd = line.indexOf(',', keyEnd);
			if(valueEnd != -1){
				throw new IllegalStateException("number of fields not right:"+index+" : "+line);
			}
			return line.substring(keyEnd);
		}

		/**
		 * Fetches the content into its temp file, resuming with Range requests, and verifies it.
		 * With spec and urlBase null it takes a global slot and uses the slot's spec and base;
		 * with both given it downloads directly. Errors are posted to the game, marked on the file
		 * and rethrown unchanged.
		 */
		public void download(FileSpec spec, UrlBase urlBase) 
		{
			if(downloading.compareAndSet(false, true)){
				boolean occupied = false;
				FileSpec target = spec;
				try{
					// Content that is already verified or downloaded is not fetched again; the
					// finally block still wakes any waiters.
					if((state & STATE_VERIFIED) != 0){
						String info = "verified already, no point to download:";
						for(FileSpec fs: fileSpecs){
							info += " "+fs.game.gameCode+":"+fs.path; 
						}
						Log.i("Mcache", info);
						return;
					}
					if((state & STATE_DOWNLOADED) != 0){
						String info = "downloaded already, no point to download:";
						for(FileSpec fs: fileSpecs){
							info += " "+fs.game.gameCode+":"+fs.path; 
						}
						Log.i("Mcache", info);
						return;
					}
					if(tempFile == null){
						prepareTempFile();
					}
					// Checks an existing temp file against the known size: equal means done,
					// larger means the file is deleted and the download restarts, smaller means
					// resume from its length.
					if(tempFile != null && tempFile.exists()){
						if(size > 0){
							if(downloadedBytes == size){
								state = STATE_DOWNLOADED;
								downloadedBytes = tempFile.length();
							}else if(downloadedBytes > size){
								tempFile.delete();
								downloadedBytes = 0;
							}else{
								downloadedBytes = tempFile.length();
							}
						}
					}else{
						state &= ~STATE_DOWNLOADED;
					}
					boolean verify = (state & STATE_DOWNLOADED) != 0;
					if(!verify){
						if(spec == null || urlBase == null){
							// With no free slot the call returns quietly and the file stays
							// pending for a later tick.
							if(assignSlot(this) == -1){
								// no free slot
								return;
							}
							target = slotSpec;
							urlBase = base;
							if(target == null || urlBase == null){
								try {
									throw new Exception();
								} catch (Throwable th) {
									th.printStackTrace();
								}
							}
							// Marks that this call owns a slot, so the finally block releases it
							// and starts the next pending game.
							occupied = true;
						}
						++attempts;
						// Only spaces are percent-encoded in the path.
						String encodedPath = target.path.replace(" ", "%20");
						url = urlBase.urlBase+encodedPath;
						if(debugLog){
							debugWriter.println(url);
							debugWriter.flush();
						}
						// Each pass of this loop opens a new connection; an incomplete transfer
						// ends the pass and the next one resumes.
						connect:
						while(true){
							String requestUrl = url;
							// The timestamp query goes on the request only; url keeps the plain
							// form for error reports.
							if(isSpecialPath(encodedPath)){
								requestUrl += "?t="+System.currentTimeMillis();
							}
							HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
							conn.setRequestMethod("GET");
							// Resumes from the current temp length: with 40000 of 100000 bytes the
							// request carries "bytes=40000-". A complete temp file leaves the loop
							// without reading anything.
							if(tempFile != null && tempFile.exists()){
								downloadedBytes = tempFile.length();
								if(downloadedBytes == size){
									break;
								}else if(downloadedBytes > size){
									discardTempFile();
								}else{
									conn.setRequestProperty("Range", "bytes="+downloadedBytes+"-");
								}
							}
							conn.setUseCaches(false);
							conn.setRequestProperty("Cache-Control", "no-cache");
							// Allows 10 s plus 1 s for each full 100 KiB of files over 100 KiB:
							// 512000 bytes is 500 KiB, which adds 5 s for 15000 ms.
							int readTimeout = 10000;
							if(size > 100*1024){
								readTimeout += ((size/1024)/100)*1000;
							}
							conn.setReadTimeout(readTimeout);
							conn.connect();

							responseCode = conn.getResponseCode();
							if(debugLog){
								debugWriter.println(responseCode+":"+requestUrl);
							}else{
								Log.i("Mcache", responseCode+":"+requestUrl);
							}
							// Any status except 200 or 206 marks the file as failed. 404 and 416
							// also drop the path from the game so it is not retried. The status
							// and up to 20 headers are posted as fatal error code 8 and thrown.
							if(responseCode != HttpURLConnection.HTTP_OK
									&& responseCode != HttpURLConnection.HTTP_PARTIAL){
								state |= STATE_ERROR;
								if(responseCode == HttpURLConnection.HTTP_NOT_FOUND
										|| responseCode == 416){
									target.game.pendingByPath.remove(target.path);
								}
								StringBuilder all = new StringBuilder();
								all.append("{\"build\": \"20200217-2200\",\"code\":");
								all.append(responseCode);
								all.append(",\"headers\":[");
								for(int i = 0; i < 20; i++){
									try {
										String key = conn.getHeaderFieldKey(i);
										String value = conn.getHeaderField(i);
										if(value == null){
											continue;
										}
										if(i > 0){
											all.append(',');
										}
										all.append("{\"name\":\""
											+key+"\",\"value\":\""
											+value+"\"}");
									} catch (Throwable e) {
										e.printStackTrace();
										break;
									}
								}
								String json = all.append("],\"gameCode\":\""+target.game.gameCode
										+"\",\"url\":\""+url
										+"\"}").toString();
								DownloadException e = new DownloadException(8, json);
								e.fatal = true;
								target.game.postError(e);
								throw e;
							}
							// Keeps up to the first 20 response headers; the status line has a
							// null key and is skipped.
							responseHeaders.clear();
							for(int i = 0; i < 20; i++){
								try {
									String key = conn.getHeaderFieldKey(i);
									// Some headers have no field-names, and thus will return null
									String value = conn.getHeaderField(i);
									if(key != null){
										responseHeaders.put(key, value);
									}
								} catch (Throwable e) {
									e.printStackTrace();
									break;
								}
							}
							// Type and encoding come from the response only when the list did not
							// give them.
							if(contentType == null){
								contentType = conn.getContentType();
								contentEncoding = conn.getContentEncoding();
							}
							// An unknown size is taken from the response length plus bytes already
							// in the temp file: 5000 more bytes after 3000 give 8000. The list
							// document has size -1, so it skips this.
							if(size == 0){
								size = conn.getContentLength();
								if(tempFile != null){
									size = (int)(size + tempFile.length());
								}
							}
							BufferedInputStream in = 
									new BufferedInputStream(conn.getInputStream());
							// Appends when resuming so earlier bytes are kept.
							FileOutputStream out = new FileOutputStream(tempFile, downloadedBytes > 0);
							byte[] buffer = new byte[4096];
							while(true){
								int read;
								// An "unexpected end of stream" is treated as a normal end only
								// when every expected byte has arrived; otherwise it is rethrown.
								try{
									read = in.read(buffer);
								}catch(ProtocolException pe){
									lastError = pe;
									if(!"unexpected end of stream".equals(pe.getMessage())
											|| downloadedBytes != size){
										throw pe;
									}
									read = -1;
								}
								if(read > 0){
									out.write(buffer, 0, read);
									downloadedBytes += read;
									// A progress task is queued for every chunk, but only a zip
									// reports progress.
									executor.submit(()->{
										reportProgressLater();
									});
									continue;
								}
								out.flush();
								out.close();
								in.close();
								// A size of -1 (the list document) has no length or digest check;
								// the temp file replaces the current list through finishTempFile.
								if(size == -1){
									state |= STATE_DOWNLOADED;
									finishTempFile();
									break connect;
								}
								if(downloadedBytes == size){
									state |= STATE_DOWNLOADED;
									verify = true;
									break connect;
								}
								// More bytes than expected means the content cannot match: error
								// code 6 is posted, the temp file is discarded and the error
								// thrown.
								if(downloadedBytes > size){
									state |= STATE_ERROR;
									long fileLength = finalFile != null?finalFile.length():-1;
									String json = "{\"expecting\":"+size+",\"downloaded\":"
											+downloadedBytes
											+",\"fileLength\":"+fileLength+",\"md5\":\""+toHex(md5.hash)
											+"\",\"path\":\""+target.localPath+"\",\"url\":\""+url+"\"}";
									DownloadException e = new DownloadException(6, json);
									target.game.postError(e);
									discardTempFile();
									throw e;
								}
								// Fewer bytes than expected: the loop reconnects and resumes from
								// the current length.
								if(debugLog){
									debugWriter.println("not fully downloaded:"+downloadedBytes+" "+tempFile.length()+" < "+size);
								}else{
									Log.i("Mcache", "not fully downloaded:"+downloadedBytes+" "+tempFile.length()+" < "+size);
								}
								// reconnect and resume
								break;
							}
						}
					}
					// Without a digest one is computed and the temp file is renamed to a name
					// built from it; with a digest the temp file must match it, or error code 7 is
					// posted, the temp file discarded and the error thrown.
					if(verify && (state & STATE_VERIFIED) == 0){
						if(md5 == null){
							try{
								getMd5();
								ensureMd5();
								File targeted = getTargetFile();
								if(targeted.length() != tempFile.length()){
									tempFile.renameTo(targeted);
								}
								this.finalFile = targeted;
								notifyReady();
							}catch(Exception e){
								e.printStackTrace();
							}
						}else{
							byte[] calculated = md5OfFile(tempFile);
							if(compareBytes(md5.hash, calculated) != 0){
								String expecting = toHex(md5.hash);
								String actual = toHex(calculated);
								toHex(hexToBytes(toHex(md5OfFile(tempFile))));
								String json = "{\"md5Expecting\":\""+expecting
										+"\",\"md5Calculated\":\""+actual
										+"\",\"size\":"+size
										+",\"fileLength\":"+tempFile.length()
										+",\"code\":\""+target.game.gameCode
										+"\",\"path\":\""+target.localPath+"\"}";
								discardTempFile();
								DownloadException e = new DownloadException(7, json);
								target.game.postError(e);
								throw e;
							}
							// A matching digest hands placement to moveToTargets on the executor.
							moveToTargetsAsync();
						}
					}
				}catch(Throwable th){
					// Every failure is marked and recorded before rethrowing; a refused connection
					// is also posted as non-fatal code 7.
					state |= STATE_ERROR;
					lastError = th;
					if(th instanceof ConnectException){
						String json = "{\"msg\":\""+th.getMessage()
								+"\",\"gameCode\":\""+target.game.gameCode
								+"\",\"url\":\""+url+"\"}";
						DownloadException e = new DownloadException(7, json);
						e.fatal = false;
						target.game.postError(e);
					}
					// rethrow passes checked exceptions on unchanged without wrapping.
					throw rethrow(th);
				}finally{
					// Releasing the slot first lets processPending give it to the next file.
					// Waiters are woken before the downloading flag is cleared.
					if(occupied){
						try{
							finishAndProcess();
						}catch(Throwable ignored){
						}
					}
					try{
						synchronized(this){
							this.notifyAll();
						}
					}catch(Throwable ignored){
					}
					downloading.set(false);
				}
			}else if(urlBase != null){
				// another thread is downloading, wait for it
				synchronized(this){
					// A second caller that passed a base waits until the first one has downloaded
					// or failed; an interrupt ends the wait early. A caller with no base returns
					// at once.
					while((state & STATE_DOWNLOADED) == 0 && lastError == null){
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
			throw (T) th;
		}

		// gives the other targets the same content by hard link, os link, symbolic link or copy
		void linkToOthers(File source, ArrayList<FileSpec> list) {
			// Gives each other target the same content, trying a hard link, then an OS link, then
			// a symbolic link, then a copy, and reports each target done to its game. The copying
			// flag makes a concurrent second call return without doing anything.
			try{
				if(!copying.compareAndSet(false, true)){
					return;
				}
				try{
					if(source == null){
						try {
							throw new NullPointerException();
						} catch (Throwable e) {
							e.printStackTrace();
						}
						return;
					}
					// The source must have the listed size; otherwise a message naming every
					// target is printed and nothing is linked.
					if(source.length() != size){
						try{
							StringBuilder sb = new StringBuilder();
							sb.append("size not right, expecting:"+size+", but "+source.length());
							for(FileSpec spec: fileSpecs){
								sb.append(',');
								sb.append(spec.game.gameCode);
								sb.append(':');
								sb.append(spec.localPath);
							}
							throw new Exception(sb.toString());
						}catch(Throwable th){
							th.printStackTrace();
						}
						return;
					}
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						try {
							BasicFileAttributes attrs = Files.readAttributes(source.toPath(), BasicFileAttributes.class
										, LinkOption.NOFOLLOW_LINKS);
							// A symbolic link as the source is only reported; the linking still
							// goes ahead.
							if(attrs.isSymbolicLink()){
								try {
									throw new Exception("should not copy from symbolic link!");
								} catch (Throwable th) {
									th.printStackTrace();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// With no list given, every target except the source and files that already
					// exist is filled.
					if(list == null){
						list = new ArrayList<FileSpec>();
						for(FileSpec spec: fileSpecs){
							File cpyTo = spec.getFile();
							if(cpyTo.equals(source) || cpyTo.exists()){
								continue;
							}
							list.add(spec);
						}
					}
					String origFn = source.getAbsolutePath();
					Path sourcePath = null;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						sourcePath = source.toPath();
					}
					for(FileSpec spec: list){
						File cpyTo = spec.getFile();
						String copyFn = cpyTo.getAbsolutePath();
						// Targets that are the source itself or already exist are skipped.
						if(origFn.equals(copyFn)){
							continue;
						}
						if(cpyTo.exists()){
							continue;
						}
						try{
							boolean created = false;
							Path targetPath = null;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
								targetPath = cpyTo.toPath();
								// If Files.createLink fails, every installed file system provider
								// is tried in turn; either way the hard-link flag is set after
								// this attempt.
								if(canHardLink()){
									try {
										Path result = Files.createLink(targetPath, sourcePath);
										if(result != null){
											created = true;
										}
										++hardLinkCount;
									}catch(Throwable th){
										th.printStackTrace();
										List<FileSystemProvider> providers = FileSystemProvider.installedProviders();
										System.out.println("#fsp:"+providers.size());
										for(FileSystemProvider provider: providers){
											System.out.println(provider.getClass().getName());
											try {
												provider.createLink(targetPath, sourcePath);
											} catch (Throwable e) {
												e.printStackTrace();
											}
										}
									}
									hardLinkUnsupported = true;
								}
							}
							// Os.link needs Android Lollipop or later and is tried only when the
							// hard link did not work.
							if(!created && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canOsLink()){
								try{
									Os.link(origFn, copyFn);
									++osLinkCount;
									created = true;
								}catch(Throwable th){
									th.printStackTrace();
								}
								osLinkUnsupported = true;
							}
							// Before the symbolic link, a regular file or link at the target is
							// removed; if creation fails, the parent directories are made and
							// creation is tried once more.
							if(!created && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shouldLink(spec.path)){
								try{
									BasicFileAttributes attrs = Files.readAttributes(targetPath, BasicFileAttributes.class
												, LinkOption.NOFOLLOW_LINKS);
									if(attrs.isRegularFile() || attrs.isSymbolicLink()){
										cpyTo.delete();
									}
								}catch(Throwable ignored){
								}
								try {
									Path result = Files.createSymbolicLink(targetPath, sourcePath);
									if(result != null){
										created = true;
									}
									++symlinkCount;
								}catch(Throwable th){
									System.err.println(sourcePath);
									System.err.println(targetPath);
									th.printStackTrace();
									cpyTo.getParentFile().mkdirs();
									try {
										Path result = Files.createSymbolicLink(targetPath, sourcePath);
										created = result != null;
										try{
											throw new Exception("fixed");
										}catch(Throwable e){
											e.printStackTrace();
										}
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
								symlinkUnsupported = true;
							}
							// A byte copy is the last fallback when no link was made.
							if(!created){		
								copyFile(source, cpyTo);
							}
							// Each target counts as done however it was filled; an error for one
							// target is printed and the others continue.
							spec.game.onFileDone(this, spec);
						}catch(Throwable th){
							th.printStackTrace();
						}
					}
				}finally{
					copying.set(false);
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		void writeEntries(PrintWriter pw) {
			// Writes one ListDocuments-format line per spec, "md5,size,contentType,encoding,path",
			// which parseLine reads back. A missing type comes from the file name map or from
			// ".json" and ".js" endings, and text types get utf8 as encoding.
			if(contentType == null && finalFile != null){
				String fn = finalFile.getName();
				contentType = URLConnection.getFileNameMap().getContentTypeFor(fn);
				if(contentType == null){
					if(fn.endsWith(".json")){
						contentType = "application/json";
					}else if(fn.endsWith(".js")){
						contentType = "application/javascript";
					}
				}
			}
			if(contentEncoding == null && finalFile != null){
				String fn = finalFile.getName();
				if(fn.endsWith(".js")
						|| fn.endsWith(".json")
						|| fn.endsWith(".css")
						|| fn.endsWith(".html")){
					contentEncoding = "utf8";
				}
			}
			String md5String = "";
			if(md5 != null){
				md5String = toHex(md5.hash);
			}
			// The size written is the actual length of the final file when one exists.
			if(finalFile != null){
				size = (int)finalFile.length();
			}
			// With no specs the path is written as the literal text "null", like any other missing
			// field.
			if(fileSpecs.isEmpty()){
				pw.println(md5String+","+size+","
						+contentType+","+contentEncoding+","+
						(String)null);
			}else{
				for(FileSpec spec: fileSpecs){
					pw.println(md5String+","+size+","
						+contentType+","+contentEncoding+","+spec.path);
				}
			}
		}

		public boolean isUsedBy(Game game) {
			// Matches by game object or by game code, so two Game objects with the same code count
			// as the same game.
			for(FileSpec spec: fileSpecs){
				if(spec.game == game
						|| spec.game.gameCode.equals(game.gameCode)){
					return true;
				}
			}
			return false;
		}

		final boolean addSpec(FileSpec spec) {
			// Rejects a spec with the same local path in the same game; the same path in another
			// game is added. The path is mapped and a save scheduled only for content that has a
			// digest and is not copy-only.
			if(spec == null){
				throw new NullPointerException();
			}
			for(FileSpec spf: fileSpecs){
				if(spf == null){
					continue;
				}
				if(spf.localPath.equals(spec.localPath)
						// add dup if it is in another game
						&& spf.game.gameCode.equals(spec.game.gameCode) ){
					return false;
				}
			}
			this.fileSpecs.add(spec);
			if(!copyOnly && md5 != null){
				spec.game.registerPath(spec.localPath, this);
				if(!debugLog){
					spec.game.scheduleSave();
				}
			}
			return true;
		}

		/**
		 * Writes one zip entry to this game's path, verifies its md5, then links the other targets
		 * to it. An already verified file returns true without reading, except for mp3. The
		 * unpacking flag keeps two threads from writing the same content at once.
		 */
		boolean extractFromZip(InputStream zis, Game game, String path) throws IOException {
			// Verified content returns at once, except mp3 files, which are always written again.
			if(!path.endsWith(".mp3")
					&& (state & STATE_VERIFIED) != 0){
				return true;
			}
			if(!unpacking.compareAndSet(false, true)){
				return false;
			}
			try{
				FileSpec target = null;
				ArrayList<FileSpec> list = new ArrayList<FileSpec>();
				// The spec of this game and path receives the bytes; all other specs are linked
				// afterwards.
				for(FileSpec spec: fileSpecs){
					if(spec.game == game
							&& spec.path.equals(path)){
						target = spec;
						continue;
					}
					list.add(spec);
				}
				// A zip entry missing from the game's list is posted as error code 11 and not
				// written.
				if(target == null){
					String json = game.gameCode+" "+path
							+" is in game.zip, but not in its ListDocuments.txt, now makeup";
					game.postError(new DownloadException(11, json));
					return false;
				}
				File targetFile = target.getFile();
				try{
					// A target that exists with the listed size counts as done without being
					// written or verified.
					if(targetFile.exists() && targetFile.length() == this.size){
						return true;
					}
				}catch(Throwable throwable){
					throwable.printStackTrace();
					targetFile.delete();
				}
				FileOutputStream fos = new FileOutputStream(targetFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4096]; 
				while (true) {
					int result = zis.read(buffer);
					if (result == -1) 
						break;
					bos.write(buffer, 0, result);
				}
				bos.flush();
				bos.close();
				// Closes the entry stream; unzipGameZip closes it again afterwards.
				zis.close();
				try{
					// A failed digest check deletes the target and resets state and attempts so
					// the file is downloaded on its own later; debugWriter is set by unzipGameZip
					// before this runs.
					verifyMd5(md5.hash, targetFile);
					finalFile = targetFile;
					this.state |= STATE_VERIFIED | STATE_DOWNLOADED;
				}catch(Throwable throwable){
					targetFile.delete();
					String json = game.gameCode+":"+path
							+" md5 fail to be verified:"
							+throwable.getMessage();
					this.state = STATE_INIT;
					attempts = 0;
					debugWriter.println(json);
				}
				// Only verified content reports progress and links the other targets.
				if((state & STATE_VERIFIED) != 0){
					game.onFileDone(this, target);
					if(!list.isEmpty()){
						linkToOthers(targetFile, list);
					}
					return true;
				}
				return false;
			}finally{
				unpacking.set(false);
			}
		}

		byte[] getMd5() throws IOException, NoSuchAlgorithmException{
			// Computes the digest from finalFile when none is known yet.
			if(md5 == null){
				ensureMd5();
			}
			return md5.hash;
		}

		byte[] md5OfFile(File file) throws IOException, NoSuchAlgorithmException {
			// Hashes the whole file; closing errors are ignored.
			byte[] calculated;
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			calculated = md5Of(bis);
			try{
				bis.close();
			}catch(Throwable ignored){
			}
			try{
				fis.close();
			}catch(Throwable ignored){
			}
			return calculated;
		}

		Md5Key ensureMd5()
				throws IOException, NoSuchAlgorithmException {
			// Requires finalFile to be set when no digest is known yet.
			if(md5 == null){
				byte[] calculated = md5OfFile(finalFile);
				md5 = new Md5Key(calculated);
			}
			return md5;
		}

		File getTargetFile() {
			// Only a zip may call this; the target is cacheDir plus the hex digest.
			if(!isZip){
				throw new IllegalStateException("should not be called");
			}
			return new File(cacheDir, toHex(md5.hash));
		}

		@Override
		public int compareTo(Object key) {
			return compareMd5((CachedFile)key);
		}

		void prepareTempFile() {
			// The list document's temp file is named after the game code and file name so games do
			// not collide; other content uses its hex digest, so all games share one temp file per
			// content.
			File dir = new File(cacheDir, "downloading");
			if(!dir.exists()){
				dir.mkdirs();
			}
			if(copyOnly){
				tempFile = new File(dir, game.gameCode+"_"+finalFile.getName());
			}else{
				tempFile = new File(dir, toHex(md5.hash));
			}
		}

		void finishTempFile() {
			// A missing finalFile is only reported. An empty download keeps the current list;
			// otherwise the current list becomes the .bak file before the new one is renamed into
			// place.
			if(finalFile == null){
				try {
					throw new Exception();
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			if(tempFile.length() > 0){
				game.backupListDocuments();
				tempFile.renameTo(finalFile);
			}
		}

		@Override
		public boolean equals(Object other){
			if(other == this){
				return true;
			}
			if(other == null){
				return false;
			}
			if(other instanceof CachedFile){
				CachedFile cf = (CachedFile)other;
				if(md5 != null && cf.md5 != null){
					return md5.equals(cf.md5);
				}
			}
			return false;
		}

		void finishAndProcess() {
			// The slot is released before processPending runs, so the freed slot can be used right
			// away.
			try{
				releaseSlot(this);
				processPending();
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		void discardTempFile(){
			// Also resets the downloaded flag and byte count so the next attempt sends a full
			// request.
			try{
				if(tempFile != null && tempFile.exists()){
					tempFile.delete();
				}
				state &= ~STATE_DOWNLOADED;
				downloadedBytes = 0;
			}catch(Throwable e){
				e.printStackTrace();
			}
		}

		public boolean hasAnyLocalCopy() {
			// Any existing target marks the content downloaded and verified without reading its
			// bytes.
			if((state & STATE_VERIFIED) != 0){
				return true;
			}
			ArrayList<FileSpec> list = new ArrayList<FileSpec>();
			for(FileSpec spec: fileSpecs){
				File f = spec.getFile();
				if(f.exists()){
					state |= STATE_DOWNLOADED | STATE_VERIFIED;
					return true;
				}else{
					list.add(spec);
				}
			}
			return false;
		}

		@Override
		public int hashCode(){
			if(md5 != null){
				return md5.hashCode();
			}
			return super.hashCode();
		}

		void retryCopy() {
			// The source is the first existing target that is not a symbolic link, and missing
			// targets are collected. With no source the file is queued again as pending; with
			// nothing missing each game is told the file is done; otherwise the missing targets
			// are linked.
			ArrayList<FileSpec> list = new ArrayList<FileSpec>();
			File source = null;
			for(FileSpec spec: fileSpecs){
				File cpyTo = spec.getFile();
				if(cpyTo.exists()){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						try {
							BasicFileAttributes attrs = Files.readAttributes(cpyTo.toPath(), BasicFileAttributes.class
										, LinkOption.NOFOLLOW_LINKS);
							if(attrs.isSymbolicLink()){
								continue;
							}
						} catch (IOException e) {
						}
					}
					if(source == null){
						source = cpyTo;
					}
					continue;
				}else{
					list.add(spec);
				}				
			}
			if(source == null){
				try {
					StringBuilder sb = new StringBuilder();
					for(FileSpec spec: fileSpecs){
						sb.append(' ');
						sb.append(spec.game.gameCode);
						sb.append(':');
						sb.append(spec.path);
					}
					throw new Exception(sb.toString());
				} catch (Throwable e) {
					e.printStackTrace();
					registerWithGames();
					return;
				}
			}
			if(list.isEmpty()){
				notifyAllGames();
			}else{
				linkToOthers(source, list);
			}
		}

		void notifyAllGames() {
			// Reports the file done for every listing game; the first error stops the loop and is
			// printed.
			try{
				for(FileSpec spec: fileSpecs){
					spec.game.onFileDone(this, spec);
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		public int getPercent(){
			// Reads the final file length when no bytes are counted yet; 25000 of 100000 bytes
			// gives 25.
			if(downloadedBytes == 0){
				downloadedBytes = finalFile.length();
			}
			return (int)(downloadedBytes * 100L / size);
		}

		public File getLocalFile(){
			// Prefers finalFile, else the first existing target that is not a symbolic link, else
			// null.
			if(finalFile != null){
				return finalFile;
			}
			for(FileSpec spec: fileSpecs){
				File file = spec.getFile();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					boolean isLink = false;
					try {
						BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class
									, LinkOption.NOFOLLOW_LINKS);
						isLink = attrs.isSymbolicLink();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(isLink){
						continue;
					}
				}
				if(file.exists()){
					return file;
				}
			}
			return null;
		}
	}

	/**
	 * One game's reference to a content item: path is the name in the list and request URLs,
	 * localPath is the name used for path lookups, and the file is resolved lazily under the game
	 * directory. counted makes sure the bytes enter the game's progress only once.
	 */
	static class FileSpec{
		public boolean counted;
		String rawLine;
		File cachedFile;
		Game game;
		String path;
		String localPath;
		
		/**
		 * Builds localPath by adding ".x" parts until the name has three dot-separated parts:
		 * "a.js" gives "a.x.js" and "readme" gives "readme.x.x", while path keeps the original.
		 */
		public FileSpec(String p_localPath, Game p_game){
			game = p_game;
			String[] sa = p_localPath.split("\\.");
			if(sa.length >= 3){
				this.path = p_localPath;
			}else if(sa.length == 2){
				this.path = p_localPath;
				p_localPath = sa[0]+".x."+sa[1];
			}else{
				this.path = p_localPath;
				p_localPath = p_localPath+".x.x";
			}
			this.localPath = p_localPath;
		}
		public FileSpec(String p_path, String p_localPath, Game p_game){
			this.path = p_path;
			this.localPath = p_localPath;
			this.game = p_game;
		}
		
		private static boolean hasParentSegment(String p){
			// True when any segment between forward or back slashes is exactly "..".
			for(String segment: p.split("[/\\\\]")){
				if(segment.equals("..")){
					return true;
				}
			}
			return false;
		}
		
		public File getFile(){
			// Resolves path under the game directory once and caches it, rejecting any ".."
			// segment and creating parent folders: "/img/a.png" gives <gameDir>/img/a.png. A file
			// at the root, with the slash at index 0, goes straight into the game directory.
			if(cachedFile == null){
				if(hasParentSegment(path)){
					throw new IllegalStateException("path outside of game folder:"+path);
				}
				File dir = game.getDir();
				int idx = path.lastIndexOf('/');
				String fileName = path.substring(idx+1);
				if(idx != 0){
					dir = new File(dir, path.substring(0, idx));
					if(!dir.exists()){
						dir.mkdirs();
					}
				}
				cachedFile = new File(dir, fileName);
			}
			return cachedFile;
		}
	}

	/**
	 * A CDN prefix of one game with four slots of its own, which limit how many files download
	 * from that base at once.
	 */
	public static class UrlBase implements Comparable{
		public String urlBase;
		CachedFile[] slots = new CachedFile[4];
		Game game;
					
		public UrlBase(Game game){
			this.game = game;
		}
		
		int countUsed(){
			// Counts the slots that hold a file.
			int number = 0;
			for(CachedFile cf: slots){
				if(cf != null){
					++number;
				}
			}
			return number;
		}
		
		public int compareBase(UrlBase key) {
			// Bases of different games are ordered by game code, bases of the same game by prefix;
			// a null argument sorts after this base.
			if(key == null){
				return -1;
			}
			String lk, rk;
			if(this.game != key.game){
				lk = game.gameCode;
				rk = key.game.gameCode;
			}else{
				lk = urlBase;
				rk = key.urlBase;
			}
			return lk.compareTo(rk);
		}

		@Override
		public int compareTo(Object obj) {
			return compareBase((UrlBase)obj);
		}
		
		@Override
		public boolean equals(Object other){
			if(other == null){
				return false;
			}
			UrlBase base = (UrlBase)other;
			if(game != base.game && !game.gameCode.equals(base.game.gameCode) || urlBase == null){
				return false;
			}
			return urlBase.equals(base.urlBase);
		}
		
		@Override
		public int hashCode(){
			int uh = game.gameCode.hashCode();
			int uh2 = urlBase.hashCode();
			return uh2 ^ uh;
		}
	}

	/**
	 * One downloadable game, keyed by its directory: it holds its list document, pending paths,
	 * CDN bases, progress counters and the entries that listen to it.
	 */
	public static class Game{
		/**
		 * Built once on the first OPTIONS request and reused for every game.
		 */
		static Response optionsResponse;
		/**
		 * A list document downloaded within this window (60 s) is not fetched again.
		 */
		static long recheckIntervalMs = 60000;
		static ConcurrentHashMap<File, Game> gamesByDir = new ConcurrentHashMap<File, Game>();
		/**
		 * saveListDocuments skips when the last save started after the last schedule.
		 */
		long scheduledAt;
		long lastSaved;
		// the list documents are saved only when this is set
		boolean saveEnabled;
		/**
		 * checkUpdate does nothing until checkVersion sets this.
		 */
		private boolean pendingUpdate;
		public String versionWanted;
		public String listPath;
		/**
		 * Digest-named local path of the start page, used by findFileForPath for "/index.html".
		 */
		public String indexHtmlPath;
		public int percent;
		public int zipPercent;
		/**
		 * interceptRequest serves local content only while this is true.
		 */
		public boolean localMode;
		public String gameCode;
		CachedFile gameZip;
		CachedFile listDocuments;
		/**
		 * Number of entry lines in the last loaded list.
		 */
		int fileCount;
		long startTime, endTime;
		/**
		 * Counts zip failures; above 2 the game switches to fetching files one by one.
		 */
		int failCount;
		/**
		 * Set once entries are notified of completion; further progress reports are suppressed
		 * until checkVersion clears it.
		 */
		boolean cleanupPending;
		/**
		 * Highest level sent to listeners; lower levels are not reported again.
		 */
		int lastReportedLevel;
		/**
		 * 0 before the first decision, 1 while game.zip is fetched, 2 while missing files are
		 * fetched one by one.
		 */
		int zipState;
		/**
		 * Bytes of listed files that are present, used with totalBytes for the percentage.
		 */
		long downloadedBytes;
		/**
		 * Counts list downloads since the last checkVersion; loadConfig gives up on a mismatched
		 * version once it exceeds 2.
		 */
		int syncCount;
		public String versionLocal ="0";
		ConcurrentHashMap<String, UrlBase> cdnBases = new ConcurrentHashMap<String, UrlBase>();
		/**
		 * Paths whose content is still needed; files are removed as they complete, fail fatally or
		 * exhaust their retries.
		 */
		ConcurrentHashMap<String, CachedFile> pendingByPath = new ConcurrentHashMap<String, CachedFile>(); 
		/**
		 * Keeps checkUpdate from running twice at once for this game.
		 */
		AtomicBoolean updating = new AtomicBoolean();
		int startThreshold = 70;
		int slack = 30;
		/**
		 * -1 until a list is loaded; then the summed size of listed files except the zip.
		 */
		int totalBytes = -1;
		AtomicBoolean busy = new AtomicBoolean();
		ConcurrentHashMap<String, ResourceEntry> entries = new ConcurrentHashMap<String, ResourceEntry>();
		File dir;
		String url;

		public Game(File dir, String url) {
			// Only stores the directory and URL; getOrCreateGame has already created the
			// directory.
			this.dir = dir;
			this.url = url;
			if(this.dir == null && !this.dir.exists()){
				this.dir.mkdirs();
			}
		}

		private void runGameCheck(){
			// Runs checkUpdate on the executor and prints any failure.
			try{
				checkUpdate();
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		private void notifyEntries(){
			// Calls onEntry for every entry with a listener; one listener's failure does not stop
			// the others.
			try{
				Enumeration<ResourceEntry> en = entries.elements();
				while(en.hasMoreElements()){
					ResourceEntry entry = en.nextElement();
					if(entry.listener != null){
						try{
							entry.listener.onEntry(entry);
						}catch(Throwable th){
							th.printStackTrace();
						}
					}
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		private void attachEntry(ResourceEntry entry) {
			// Points the entry at this game. The first entry with a given directory name saves the
			// games file; a different entry with the same name is only reported.
			entry.game = this;
			ResourceEntry before = 
					entries.putIfAbsent(entry.dirName, entry);
			if(before != null){
				if(before != entry){
					try {
						throw new Exception("two games are not same "+before.dirName+":"+entry.dirName+" "+before+":"+entry);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			}else{
				scheduleSaveGameDirs();
			}
		}

		private static void warmUpFile(CachedFile cf) {
			// Same as prepareFile; downloadMissing uses this one when it retries failed files.
			try {
				cf.downloadSafely();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		private void reportProgress(int level) {
			// Sends only rising levels. lastReportedLevel is updated before each listener call, so
			// a later call with the same level sends nothing.
			try {
				if(level > lastReportedLevel){
					Enumeration<ResourceEntry> en = entries.elements();
					while(en.hasMoreElements()){
						ResourceEntry entry = en.nextElement();
						if(entry.listener != null){
							EntryListener listener = entry.listener;
							lastReportedLevel = level;
							listener.onEntryProgress(entry, level);
						}
					}
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		private void fireError(DownloadException e){
			// Only the first entry in the map gets the error, and its listener's exceptions are
			// ignored.
			try{
				Enumeration<ResourceEntry> en = entries.elements();
				if(en.hasMoreElements()){
					ResourceEntry entry = en.nextElement();
					if(entry.listener != null){
						e.entry = entry;
						try{
							entry.listener.onError(e);
						}catch(Throwable th){
						}
					}
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		private void saveListDocuments(Game game) {
			// Writes every content item this game uses to "ListDocuments.txt.2", moves a non-empty
			// current list to the .bak file and renames the new file into place. The busy flag
			// keeps one writer per game, and a concurrent change schedules another save.
			try{
				getListDocuments();
				if(lastSaved > scheduledAt){
					return;
				}
				if(busy.compareAndSet(false, true)){
					try{
						File dir = listDocuments.finalFile.getParentFile();
						File f = new File(dir, listDocuments.finalFile.getName()+".2");
						FileOutputStream fos = new FileOutputStream(f);
						OutputStreamWriter osw = new OutputStreamWriter(fos, "utf8");
						BufferedWriter bw = new BufferedWriter(osw);
						PrintWriter pw = new PrintWriter(bw);
						long ts = System.currentTimeMillis();
						Iterator<CachedFile> en = filesByHash.values().iterator();
						int items = 0;
						while(en.hasNext()){
							CachedFile cf = en.next();
							if(cf.isUsedBy(this)){
								cf.writeEntries(pw);
								++items;
							}
						}
						Log.i("Mcache", "# of items saved:"+items);
						pw.flush();
						pw.close();
						if(listDocuments.finalFile.length() > 0){
							File bak = getBackupFile();
							listDocuments.finalFile.renameTo(bak);
						}
						f.renameTo(listDocuments.finalFile);
						lastSaved = ts;	
					}catch(Throwable th){
						if(th instanceof ConcurrentModificationException){
							game.scheduleSave();
						}
						th.printStackTrace();
					}finally{
						busy.set(false);
					}
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		private static void prepareFile(CachedFile cf) {
			// Downloads the file through a global slot, printing any failure; used for first
			// attempts in downloadMissing.
			try {
				cf.downloadSafely();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		public static Game getOrCreateGame(String url){
			URL u;
			try {
				u = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			String p = u.getPath();
			if(p.charAt(0) == '/'){
				p = p.substring(1);
			}
			p = p.replace('/', '_');
			File dir = new File(cacheDir, p);
			if(!dir.exists()){
				dir.mkdirs();
			}
			Game game = gamesByDir.get(dir);
			if(game == null){
				game = new Game(dir, url);
				game.gameCode = p;
				gamesByDir.put(dir, game);
			}
			return game;
		}

		private CachedFile findFile(String path){
			return filesByPath.get(path);
		}

		static void scheduleSaveGameDirs() {
			// Does nothing until init has set the executor.
			if(executor != null){
				executor.submit(()->{
					saveGameDirs();
				});
			}
		}

		static void loadGameDirs() {
			// Each line is "<entry name>,<url>"; the game and entry are rebuilt and attached. A
			// missing file means no games yet.
			try {
				File f = new File(cacheDir, "dirs_games.txt");
				if(!f.exists()){
					return;	
				}
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fis, "utf8");
				BufferedReader br = new BufferedReader(isr);
				String line;
				int idx = 0;
				ArrayList<ResourceEntry> entryList = new ArrayList<ResourceEntry>();
				while((line = br.readLine()) != null){
					++idx;
					String[] parts = line.split(",");
					String resName = parts[0];
					String url = parts[1];
					Game game = getOrCreateGame(url);
					ResourceEntry entry = getOrCreateEntry(resName);
					game.attachEntry(entry);
					entryList.add(entry);
				}
				br.close();
				Log.i("Mcache", idx+" games loaded for "+gamesByDir.size());
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		private void updateProgressState() {
			// Progress goes out only until completion has been signalled; an empty pending map
			// signals completion.
			if(!cleanupPending){
				try{
					reportProgressAsync(percent);
				}catch(Throwable th){
					th.printStackTrace();
				}
			}
			if(pendingByPath.isEmpty()){
				scheduleNotify();
			}
		}

		private void reportZipProgress() {
			// Reports only rising zip progress: 300000 of 1200000 bytes gives 25.
			try{
				long percent = 
						(gameZip.downloadedBytes * 100)/gameZip.size;
				if(percent > zipPercent){
					zipPercent = (int)percent;
					reportProgressAsync(zipPercent);
					Log.i("Mcache", "game.zip %:"+zipPercent);
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		private static void saveGameDirs(){
			// Rewrites the whole file from every game's entries, in the format loadGameDirs reads.
			try {
				File f = new File(cacheDir, "dirs_games.txt");
				FileOutputStream fos = new FileOutputStream(f);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "utf8");
				BufferedWriter bw = new BufferedWriter(osw);
				PrintWriter pw = new PrintWriter(bw);
				Enumeration<File> en = gamesByDir.keys();
				while(en.hasMoreElements()){
					File key = en.nextElement();
					gamesByDir.get(key).writeEntries(pw);
				}
				bw.flush();
				bw.close();
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		private void retryUpdate(){
			tryUpdate(null);
		}

		private void deleteBackup(){
			// Once a list exists, its .bak copy is deleted.
			try{
				if(listDocuments.finalFile != null && listDocuments.finalFile.exists()){
					File bak = getBackupFile();
					if(bak.exists()){
						bak.delete();
					}
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		public UrlBase getOrCreateBase(String path){
			// addBase resolves a race so that concurrent callers share the first base stored for a
			// prefix.
			if(path == null){
				throw new NullPointerException("urlBase for game "+gameCode+" is null");
			}
			UrlBase urlBase = cdnBases.get(path);
			if(urlBase == null){
				urlBase = new UrlBase(this);
				urlBase.urlBase = path;
				urlBase = addBase(urlBase);
			}
			return urlBase;
		}

		public Response interceptRequest(String method, String path){
			// Answers GET and OPTIONS requests for non-file URLs while the game is in local mode;
			// null tells the caller to use the network. Under a known CDN base a GET is served
			// from the local copy or downloaded first; outside any base only favicon.ico and
			// OPTIONS are answered.
			method = method.toUpperCase();
			Log.i("Mcache", "checking "+path);
			if(("GET".equals(method) || "OPTIONS".equals(method)) && !path.startsWith("file:///")){
				if(localMode){
					UrlBase base = findBase(this, path);
					String fp = null;
					if(base != null && "GET".equals(method)){
						// Only GET requests are mapped; an OPTIONS request under a known base gets
						// no local path and falls through to null.
						fp = toLocalPath(path, base);
					}
					if(base != null){
						if(fp != null){
							fp = fp.replace('\\', '/');
							Log.i("Mcache", "   path in game: "+fp);
							try{
								CachedFile cf = findFileForPath(fp);
								File f = cf != null ? cf.getLocalFile() : null;
								if(f != null){
									FileInputStream fis = new FileInputStream(f);
									Log.i("Mcache", " do from local "+method+":"+path+" "+cf.contentType+" "+cf.contentEncoding);
									Response r = new Response();
									r.encoding = cf.contentEncoding;
									r.contentType = cf.contentType;
									r.headers = new HashMap<String, String>();
									r.headers.put("Access-Control-Allow-Origin", "*");
									r.headers.put("Content-Length", ""+f.length());
									r.stream = fis;
									r.status=HttpURLConnection.HTTP_OK;
									return r;
								}
								Log.i("Mcache", "does not exist:"+fp);
								// Content unknown to the game is registered with a counter key and
								// downloaded on the caller's thread, so this request waits for the
								// transfer.
								if(cf == null){
									cf = createFile();
									FileSpec fspec = new FileSpec(fp, this);
									cf.addSpec(fspec);
									Log.i("Mcache", "      download "+method+":"+path+" "+path.equals(base.urlBase+fp));
									cf.download(fspec, base);
								}
								// The download is served only if the final file is set by the time
								// download returns.
								if(cf.finalFile != null){
									FileInputStream fis = new FileInputStream(cf.finalFile);
									Log.i("Mcache", " do from local "+method+":"+path+" "+cf.contentType+" "+cf.contentEncoding);
									Response r = new Response();
									r.encoding = cf.contentEncoding;
									r.contentType = cf.contentType;
									r.headers = new HashMap<String, String>();
									r.headers.put("Access-Control-Allow-Origin", "*");
									r.headers.put("Content-Length", ""+cf.finalFile.length());
									r.stream = fis;
									r.status=HttpURLConnection.HTTP_OK;
									return r;
								}
								Log.i("Mcache", "failTodownload "+method+":"+path);
							}catch(Throwable th){
								Log.i("Mcache", "exception for "+path);
								th.printStackTrace();
							}
						}else{
							Log.i("Mcache", (interceptCount++)+" should intercept? "+ method+":"+path);
						}
					}else{
						if(path.endsWith("/favicon.ico")){
							Response r = new Response();
							r.contentType = "image/png";
							r.encoding = null;
							r.headers = new HashMap<String, String>();
							r.headers.put("Access-Control-Allow-Origin", "*");
							r.headers.put("Content-Length", ""+faviconBytes.length);
							r.stream = new ByteArrayInputStream(faviconBytes);
							r.status=HttpURLConnection.HTTP_OK;
							Log.i("Mcache", " do from local "+method+":"+path+" "+r.contentType+" "+r.encoding);
							return r;
						}
						if("OPTIONS".equals(method)){
							Log.i("Mcache", "OPTIONS:"+path);
							// The shared CORS answer has no body stream and allows any origin,
							// common methods and a 600-second preflight cache.
							if(optionsResponse == null){
								HashMap<String, String> headers = 
										new HashMap<String, String>(){{ 
											put("Connection", "close");
											put("Content-Type", "text/plain");
											put("Access-Control-Allow-Origin", "*"); 
											put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
											put("Access-Control-Max-Age", "600");
											put("Access-Control-Allow-Credentials", "true");
											put("Access-Control-Allow-Headers", "accept, authorization, Content-Type");
										}};
								optionsResponse = new Response();
								optionsResponse.contentType = "text/plain";
								optionsResponse.encoding = "UTF-8";
								optionsResponse.status=HttpURLConnection.HTTP_OK;
								optionsResponse.headers = headers;
							}
							return optionsResponse;
						}
						Log.i("Mcache", (interceptCount++)+" null cdn should intercept? "+method+":"+path);
					}
				}
				// Counted as a miss whenever nothing local was returned.
				Log.i("Mcache", (missCount++)+" not from local "+method+":"+path);
			}
			return null;
		}

		void loadConfig(){
			// Rebuilds the game's pending state from its list document, using the .bak copy when
			// the main list is empty. The first line is the version, the rest are entries. Each
			// entry is registered and merged with known content, then counted as present or queued
			// as pending.
			long ts = System.currentTimeMillis();
			try{
				File listFile = getListDocuments().finalFile;
				Log.i("Mcache", "game "+gameCode+" cfg filelength:"+listFile.length());
				File f;
				boolean bak;
				if(listFile.length() == 0){
					f = getBackupFile();
					Log.i("Mcache", "game "+gameCode+" cfg bak filelength:"+f.length());
					if(f.length() != 0){
						bak = true;
					}else{
						f = listFile;
						bak = false;
					}
				}else{
					f = listFile;
					bak = false;
				}
				// With no list on disk the game state is left unchanged.
				if(!f.exists()){
					return;	
				}
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fis, "utf8");
				BufferedReader br = new BufferedReader(isr);
				String version = br.readLine();
				// A list whose version differs from the wanted one is not loaded. It is retried up
				// to syncCount 2 and then reported as error code 2, and the game leaves the pending
				// queue until it is requested again.
				if(versionWanted != null && !version.equals(versionWanted)){
					// Error code 2 is posted only after the list has been fetched more than twice
					// with the wrong version; before that another fetch is queued.
					if(syncCount > 2){
						String json = "{\"build\": \"20200217-2200\","
								+ "\"versionidLocal\": \""+versionLocal+"\","
								+ "\"versionidWanted\": \""+versionWanted+"\","
								+ "\"versionidNetwork\": \""+version+"\","
								+ "\"code\": \""+gameCode+"\"}";
						postError(new DownloadException(2, json));
						pendingGames.remove(this);
					}else{
						scheduleRetry();
					}
					return;
				}
				// Counters and the pending map restart because every entry is read again.
				fileCount = 0;
				totalBytes = 0;
				downloadedBytes =0;
				pendingByPath.clear();
				localMode = true;
				percent = 0;
				versionLocal = version;
				// A fresh object per line receives the parsed fields; it is replaced by the
				// registered copy when the content is already known.
				CachedFile cf = new CachedFile();
				StringBuilder sb = new StringBuilder();
				while(true){
					String line = br.readLine();
					if(line == null){
						break;
					}
					++fileCount;
					String path;
					String localPath;
					boolean gz;
					try{
						path = cf.parseLine(line);
						if(line.indexOf("/index.html") == -1){
							// "/game*.zip" entries keep their path and are handled as the zip, not
							// as a separate file.
							if(path.startsWith("/game") && path.endsWith(".zip")){
								gz = true;
								localPath = path;
							}else{
								// Meta files of the list are not tracked.
								if(path.equals("/files.txt")
										|| path.equals("/sameFiles.txt")
										|| path.startsWith("/ListDocuments.")){
									continue;
								}
								int slashIdx= path.lastIndexOf('/');
								if(slashIdx != -1){
									slashIdx++;
									String[] parts = path.substring(slashIdx).split("\\.");
									if(parts.length < 3){
										// puts the md5 before the extension
										sb.delete(0, sb.length()).append(path.substring(0, slashIdx)).append(parts[0]);
										// A name with fewer than three dot parts gets the hex
										// digest before its extension: "/js/a.js" becomes
										// "/js/a.<md5>.js".
										for(int idx = 1; idx < parts.length-1; idx++){
											sb.append('.');
											sb.append(parts[idx]);
										}
										sb.append('.');
										sb.append(toHex(cf.md5.hash));
										sb.append('.');
										sb.append(parts[parts.length-1]);
										localPath = sb.toString();
									}else{
										localPath = path;
									}
								}else{
									localPath = path;
								}
								gz = false;
							}
						}else{
							// Any line mentioning "/index.html" is stored under a digest-named
							// start page and remembered in indexHtmlPath.
							localPath = indexHtmlPath = 
									"/index."+toHex(cf.md5.hash)+".html";
							gz = false;
						}
					}catch(Throwable th){
						System.out.println("parse exception line:"+line);
						th.printStackTrace();
						f.delete();
						versionLocal = "0";
						scheduleRetry();
						break;
					}
					FileSpec spec = new FileSpec(path, localPath, this);
					spec.rawLine = line;
					// Known content is reused and its attempts reset, so it gets a full set of
					// retries again.
					CachedFile real = registerFile(cf);
					if(real != null){
						real.attempts = 0;
						cf = real;
					}
					cf.addSpec(spec);
					// The zip is not counted in totalBytes, so file progress covers only the
					// listed files.
					if(gz){
						cf.isZip = true;
						gameZip = cf;
					}else{
						totalBytes += cf.size;
						// Content with a local copy is counted as downloaded and queued for
						// relinking; anything else becomes pending.
						if(cf.md5 == null || !cf.hasAnyLocalCopy()){
							pendingByPath.put(path, cf);
						}else{
							pendingFiles.put(cf.md5, cf);
							downloadedBytes += cf.size;
						}
					}
					cf = new CachedFile();
				}
				br.close();
				try{
					fis.close();
				}catch(Throwable th){
					th.printStackTrace();
				}
				// Only a list loaded from the main file lets its backup be deleted.
				if(!bak){
					scheduleDelete();
				}
				// Percent uses long arithmetic: 750 of 1000 bytes gives 75.
				if(totalBytes > 0){
					percent = (int)(downloadedBytes * 100L / totalBytes);
					updateProgressState();
				}
				scheduleGameCheck();
				// Queued again only when checkVersion has asked for updates.
				if(!pendingByPath.isEmpty() && pendingUpdate){
					scheduleUpdate(this);
				}
			}catch(Throwable th){
				th.printStackTrace();
				throw new IllegalStateException(th);
			}
			Log.i("Mcache", "time consumed:"+(System.currentTimeMillis()-ts)+" filesCopied:"+filesCopied);
		}

		void reportProgressAsync(int level){
			// Filters out non-rising levels before queueing; reportProgress checks again on the
			// executor.
			if(level > lastReportedLevel){
				executor.submit(()->{
					reportProgress(level);
				});
			}
		}

		void postError(DownloadException e){
			// Listeners are called on the executor, never on the thread that hit the error.
			executor.submit(()->{
				fireError(e);
			});
		}
		
		void onFileDone(CachedFile cf, FileSpec spec){
			// Counts the file only when it is marked downloaded and the path was still pending;
			// counted makes each spec add its bytes once, and an empty pending map logs success.
			try{
				if((cf.state & CachedFile.STATE_DOWNLOADED) != 0){
					if(null != pendingByPath.remove(spec.path)){
						if(pendingByPath.isEmpty()){
							logSuccess();
						}
						if(!spec.counted){
							spec.counted = true;
							downloadedBytes += cf.size;
							percent = (int)(downloadedBytes * 100L / totalBytes);
							updateProgressState();
						}
					}
				}else if(debugLog){
					debugWriter.println("this should not happen:"+Integer.toHexString(cf.state));
					debugWriter.flush();
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}

		void writeEntries(PrintWriter pw){
			// One "<entry name>,<url>" line per entry, the format loadGameDirs reads.
			Enumeration<ResourceEntry> en = entries.elements();
			while(en.hasMoreElements()){
				pw.println(en.nextElement().dirName+","+url);
			}
		}

		// maps the local path to the file, logging when another file had it
		void registerPath(String path, CachedFile cf){
			// Maps the local path to the content. The same digest leaves it unchanged; a different
			// one is logged with every path of the old content and then replaces it.
			CachedFile existing = filesByPath.get(path);
			if(existing != null){
				if(cf.md5.compareKey(existing.md5) == 0){
					return;
				}
				StringBuilder sb = new StringBuilder();
				sb.append(gameCode);
				sb.append(':');
				sb.append(path);
				sb.append(':');
				sb.append(toHex(cf.md5.hash));
				sb.append(" conflicts with\r\n");
				for(FileSpec spec: existing.fileSpecs){
					sb.append(spec.game.gameCode);
					sb.append(':');
					sb.append(spec.localPath);
					sb.append(':');
					sb.append(toHex(existing.md5.hash));
					sb.append("\r\n");
				}
				Log.i("Mcache", sb.toString());
			}
			filesByPath.put(path, cf);
		}

		public boolean startDownload(UrlBase urlBase) {
			// Starts from a clean temp file and downloads the list with its single spec; urlBase
			// may be null, which makes download take a slot. It returns true whenever download
			// does not throw.
			getListDocuments();
			listDocuments.discardTempFile();
			FileSpec spec = listDocuments.fileSpecs.peek();
			listDocuments.download(spec, urlBase);
			++syncCount;
			return true;
		}

		public UrlBase addBase(UrlBase base) {
			// The first base stored for a prefix wins, and later callers get it back.
			if(base.game != this
					&& base.urlBase == null){
				throw new NullPointerException();
			}
			UrlBase old = cdnBases.putIfAbsent(base.urlBase, base);
			if(old != null){
				return old;
			}
			return base;
		}

		public String toLocalUrl(String path) {
			String local = path;
			int idx = path.indexOf("?");
			if(idx == -1){
				postError(new DownloadException(89, "url not right:"+path));
				return path;
			}
			if(localMode){
				local = "file://"+getDir().getAbsolutePath()+"/index.html"+path.substring(idx);
			}
			Log.i("Mcache", localMode+" url to start with WebView:"+local);
			return local;
		}

		// downloads game.zip, verifies and unzips it
		void downloadGameZip() {
			// Needs at least one CDN base; the spec used is the last one of this game in the zip's
			// list.
			if(cdnBases.isEmpty()){
				throw new IllegalStateException("no CDN");
			}
			FileSpec fileSpec = null;
			for(FileSpec spec: gameZip.fileSpecs){
				if(spec.game == this){
					fileSpec = spec;
				}
			}
			// At most two concurrent users of the zip. A third caller drops this game from the
			// pending queue and backs off. Every other caller leaves the count when it returns.
			if(gameZip.users.incrementAndGet() > 2){
				// The third caller drops the game from the queue and leaves the count straight
				// away.
				pendingGames.remove(this);
				gameZip.users.decrementAndGet();
				return;
			}
			try{
				// The zip always uses the first base in the map's iteration order.
				UrlBase urlBase = pickBase();
				// Retries the zip download on timeouts, and on protocol errors while the file is
				// incomplete. A fatal error stops the game. A non-fatal download error (a failed size
				// or md5 check) ends this attempt and counts in failCount. Any other error is
				// reported and ends this attempt.
				while(true){
					try {
						// Unlike downloadSafely, the unwrap goes to the deepest cause; a
						// DownloadException without a cause is itself the result.
						gameZip.download(fileSpec, urlBase);
					}catch(Throwable th){
						Throwable other = th;
						other.printStackTrace();
						Throwable last = other;
						while(other instanceof IllegalStateException){
							last = other;
							other = other.getCause();
						}
						if(other == null){
							other = last;
						}
						if(other instanceof DownloadException){
							if(((DownloadException) other).fatal ){
								pendingGames.remove(this);
								return;
							}
							++failCount;
							return;
						}
						// A timeout is posted as code 3 and the download is tried again.
						if(other instanceof SocketTimeoutException){
							postError(new DownloadException(3, other.getMessage()));
							continue;
						}
						if(!(other instanceof ProtocolException)){
							postError(new DownloadException(-1, describeThrowable(other)));
							return;
						}
						// A protocol error is posted as code 4 and retried while the temp file is
						// shorter than the zip.
						postError(new DownloadException(4, other.getMessage()));
						if(gameZip.size <= 0 || gameZip.tempFile.length() != gameZip.size){
							continue;
						}
					}
					break;
				}
				// With no temp file the list is loaded again and present files relinked. A
				// matching digest marks the zip verified and switches to per-file mode; a mismatch
				// posts code 7 and discards the download.
				if(gameZip.md5 != null){
					if(!gameZip.tempFile.exists()){
						loadConfig();
						flushPendingFiles();
						return;
					}
					try{
						FileInputStream fis = new FileInputStream(gameZip.tempFile);
						byte[] md5c = md5Of(new BufferedInputStream(fis));
						if(compareBytes(gameZip.md5.hash, md5c) == 0){
							gameZip.state |= CachedFile.STATE_DOWNLOADED | CachedFile.STATE_VERIFIED;
							zipState = 2;
							resetDownloadCounts();
						}else{
							String json = "{\"build\": \"20200217-2200\","
									+ "\"md5Expecting\":\""+toHex(gameZip.md5.hash)+
									"\",\"md5Calculated\":\""+toHex(md5c)+
									"\",\"size\":"+gameZip.size+",\"fileLength\":"+gameZip.tempFile.length()+
									",\"code\":\""+this.gameCode+"\"}";
							postError(new DownloadException(7, json));
							gameZip.discardTempFile();
						}
					}catch(Exception e){
						e.printStackTrace();
						String json = "{\"build\": \"20200217-2200\","
								+ "\"sreason\": \"onVerify:game.zip\","  
								+ "\"extra\": \""+describeThrowable(e)+"\","
								+ "\"code\": \""+this.gameCode+"\"}";
						postError(new DownloadException(-1, json));
					}
				}
				// A failed unzip posts an error, counts a failure and resets the zip to its
				// initial state so the next check downloads it again.
				if((gameZip.state & CachedFile.STATE_VERIFIED) != 0){
					try{
						unzipGameZip();
					}catch(Throwable e){
						e.printStackTrace();
						String json = "{\"build\": \"20200217-2200\","
								+ "\"sreason\": \"failedToUnzip\","
								+ "\"extra\": \""+describeThrowable(e)+"\","
								+ "\"code\": \""+gameCode+"\"}";
						postError(new DownloadException(-1, json));
						lastReportedLevel = 0;
						++failCount;
						gameZip.tempFile.delete();
						zipPercent = 0;
						gameZip.downloadedBytes = 0;
						gameZip.state = CachedFile.STATE_INIT;
						gameZip.failed = false;
						return;
					}
					gameZip.notifyDownloaded();
				}
			}finally{
				gameZip.users.decrementAndGet();
			}
		}
		
		CachedFile findFileForPath(String fp) {
			// Finds the content for a request path in this game. "/index.html" is looked up by its
			// digest name; otherwise the exact path is tried, then keys sharing the text up to the
			// last dot, then every registered file. A candidate must list the same path for this
			// game, and the first match wins.
			CachedFile cf = findFile(fp.equals("/index.html") ? indexHtmlPath : fp);
			if(cf == null){
				Log.i("Mcache", "special search 4:"+fp);
				int idx = fp.lastIndexOf('.');
				if(idx != -1){
					// The prefix matches digest-named keys: "/js/a.js" gives "/js/a.", which
					// matches "/js/a.<md5>.js".
					String md5Less = fp.substring(0, idx+1);
					LinkedList<CachedFile> list = new LinkedList<CachedFile>();
					for(Map.Entry<String, CachedFile> entry: filesByPath.entrySet()){
						String k = entry.getKey();
						CachedFile candidate = entry.getValue();
						if(k.startsWith(md5Less)){
							for(FileSpec fileSpec: candidate.fileSpecs){
								if(fileSpec.path.equals(fp) && fileSpec.game == this){
									list.add(candidate);
								}
							}
						}
					}
					int n = list.size();
					if(n != 0){
						CachedFile first = list.getFirst();
						if(n != 1){
							Log.i(md5Less, fp+" for "+gameCode+" found "+(n));
						}
						return first;
					}
					Log.i(md5Less, fp+" for "+gameCode+" found 0");
				}	
			}else{
				for(FileSpec fileSpec: cf.fileSpecs){
					if(fileSpec.path.equals(fp) && fileSpec.game == this){
						return cf;
					}
				}
			}
			LinkedList<CachedFile> list = new LinkedList<CachedFile>();
			Enumeration<CachedFile> en = filesByHash.elements();
			while(en.hasMoreElements()){
				CachedFile candidate = en.nextElement();
				for(FileSpec fs: candidate.fileSpecs){
					if(fs.path.equals(fp)
							&& fs.game == this){
						list.add(candidate);
						break;
					}
				}
			}
			int n = list.size();
			if(n == 0){
				Log.i("Mcache", fp+" for "+gameCode+" found "+(n));
				return null;
			}
			cf = list.getFirst();
			if(n != 1){
				Log.i("Mcache", fp+" for "+gameCode+" found "+(n));
			}
			return cf;
		}

		public String getLocalVersion() {
			// A null version becomes "0"; any other non-"0" version turns on local mode.
			if(versionLocal == null){
				versionLocal = "0";
			}else if(!"0".equals(versionLocal)){
				localMode = true;
			}
			return versionLocal;
		}

		public void checkVersion(UrlBase urlBase){
			// Local mode is switched on at once. With a matching local version the list is loaded;
			// pending files queue an update and an already complete game just notifies. Otherwise
			// updates are queued and the list is fetched unless it was fetched within the last
			// minute.
			localMode = true;
			cleanupPending = false;
			syncCount = 0;
			Log.i("Mcache", "local: "+versionLocal+" "+zipPercent+":"+percent+"% wanted: "+versionWanted);
			if(versionLocal.equals("0")){
				loadConfig();
			}
			if(versionLocal.equals(versionWanted)){
				loadConfig();
				flushPendingFiles();
				if(!pendingByPath.isEmpty()){
					pendingUpdate = true;
					scheduleUpdate(this);
					scheduleGameCheck();
					return;
				}
				if(percent == 100){
					scheduleNotify();
					return;
				}
			}
			pendingUpdate = true;
			// The level is capped at 99 so a later 100 still reaches listeners.
			if(lastReportedLevel >= 100){
				lastReportedLevel = 99;
			}
			scheduleUpdate(this);
			long now = System.currentTimeMillis();
			if(listDocuments != null && now - listDocuments.lastDownloadTime < recheckIntervalMs){
				return;
			}
			tryUpdate(urlBase);
		}
		
		void scheduleNotify(){
			// The flag is set before the task runs, which stops further progress reports from
			// updateProgressState.
			cleanupPending = true;
			executor.submit(()->{
				notifyEntries();
			});
		}

		void tryUpdate(UrlBase urlBase){
			// Skips when the list exists and was fetched within the recheck window. A failed start
			// posts code 1 and drops the game from the queue; a successful one loads the new list
			// and relinks files.
			try{
				startTime = System.currentTimeMillis();
				if(listDocuments != null && listDocuments.finalFile != null && listDocuments.finalFile.exists()
						&& System.currentTimeMillis() - listDocuments.lastDownloadTime < recheckIntervalMs){
					return;
				}
				boolean started;
				try{
					started = startDownload(urlBase);
				}catch(Throwable th){
					th.printStackTrace();
					String json = "{\"msg\":\""+th.getMessage().replace('"', '\'')+"\",\"url\":\""+listDocuments.url+"\"}";
					postError(new DownloadException(1, json));
					pendingGames.remove(this);
					started = false;
				}
				if(started){
					loadConfig();
					flushPendingFiles();
					resetDownloadCounts();
				}
			}catch(Throwable th){
				try{
					Throwable reported = th;
					Throwable cause = th;
					do{
						if(!(cause instanceof IllegalStateException)){
							reported = cause;
							break;
						}
						cause = cause.getCause();
					}while(cause != null);
					postError(new DownloadException(-1, describeThrowable(reported)));
					reported.printStackTrace();
				}catch(Throwable th2){
					th2.printStackTrace();
				}
			}
		}

		// zipState 1: download game.zip, 2: download the missing files one by one
		void updateZipState(){
			// After three failed zip checks or unzips, or once the zip is verified (and so unzipped),
			// the game stops using the zip and only fetches missing files one by one.
			if(failCount > 2 || (gameZip != null && (gameZip.state & CachedFile.STATE_VERIFIED) != 0)){
				// Per-file mode is chosen for good after three failures or once the zip is
				// verified, and the zip path leaves the pending map.
				zipState = 2;
				pendingByPath.remove("/game.zip");
				return;
			}
			if(gameZip != null){
				// Chooses per-file mode when missing files, plus a 30% slack, total less than what
				// the zip still needs: 1000000 missing bytes against a 2000000-byte zip gives
				// 130000000 < 200000000, so per-file; 1800000 missing bytes gives 234000000, so
				// the zip.
				long remainingFiles = totalBytes - downloadedBytes;
				long remaining = gameZip.size;
				// A partly downloaded zip counts only its remaining bytes.
				if(gameZip.finalFile != null
						&& gameZip.finalFile.exists()
						&& gameZip.size > 0){
					zipPercent = gameZip.getPercent();
					remaining = gameZip.size - gameZip.downloadedBytes;
				}
				if(remainingFiles*(100+slack) < 100*remaining){
					zipState = 2;
					pendingByPath.remove("/game.zip");
				}else{
					zipState = 1;
				}
			}
		}

		void scheduleGameCheck(){
			// checkUpdate runs on the executor instead of the caller's thread.
			executor.submit(()->{
				runGameCheck();
			});
		}

		void checkUpdate(){
			// Does nothing until checkVersion asked for updates and startup has finished. With no
			// list on disk it fetches one; otherwise pending files go through the zip or one by
			// one, as updateZipState decides.
			if(!pendingUpdate){
				return;
			}
			if(!ready){
				return;
			}
			if(updating.compareAndSet(false, true)){
				try{
					if(listDocuments == null || !listDocuments.finalFile.exists()){
						tryUpdate(null);
					}else if(!pendingByPath.isEmpty()){
						updateZipState();
						if(zipState != 0){
							if(zipState == 1){
								downloadGameZip();
							}else{
								downloadMissing();
							}
						}
					}
				}catch(Throwable th){
					th.printStackTrace();
				}finally{
					updating.set(false);
				}
			}
		}

		void downloadMissing(){
			// With nothing pending, the game leaves the queue once none of its files holds a slot
			// and its versions match, and the next game is served.
			if(pendingByPath.isEmpty()){
				logSuccess();
				if(!isDownloading(this)){
					if(versionWanted != null && !versionWanted.equals(versionLocal)){
						return;
					}
					pendingGames.remove(this);
					processPending();
				}
				return;
			}
			int active = 0;
			// At most as many files start as there were free global slots when the pass began:
			// with 3 free slots, 3 tasks.
			int idleThreshold = countFreeSlots();
			Enumeration<String> keys = pendingByPath.keys();
			while(keys.hasMoreElements()){
				String k = keys.nextElement();
				CachedFile cf = pendingByPath.get(k);
				if(cf == null){
					continue;
				}
				if(cf.isZip){
					pendingByPath.remove(k);
				}
				// Verified content only needs its targets relinked.
				if((cf.state & CachedFile.STATE_VERIFIED) != 0){
					cf.retryCopy();
					continue;
				}
				// The mask covers all four state bits, so only files in STATE_INIT start here.
				if((cf.state & 0xf) != 0){
					continue;
				}
				if(cf.finalFile != null && cf.finalFile.exists()){
					cf.downloadedBytes = cf.finalFile.length();
					if(cf.downloadedBytes >= cf.size){
						System.out.println("file length is not shorter than its size, download again?"
							+cf.downloadedBytes+" >= "+cf.size);
					}
				}
				executor.submit(()->{
					prepareFile(cf);
				});
				++active;
				if(active >= idleThreshold){
					break;
				}
			}
			if(active < idleThreshold && !pendingByPath.isEmpty()){
				// retries the failed files
				keys = pendingByPath.keys();
				// The retry pass stops at the first pending file without the error bit. A file
				// past maxRetries is posted as code 9 and dropped from pending.
				while(keys.hasMoreElements()){
					String k = keys.nextElement();
					CachedFile cf = pendingByPath.get(k);
					if(cf == null || cf.isZip){
						continue;
					}
					if((cf.state & CachedFile.STATE_ERROR) == 0){
						break;
					}
					if(cf.attempts > maxRetries){
						String fp = "";
						for(FileSpec fileSpec: cf.fileSpecs){
							if(fileSpec.game == this){
								fp = fileSpec.localPath;
								break;
							}
						}
						String json = "{\"tried\":"+cf.attempts
								+",\"md5\":\""+toHex(cf.md5.hash)
								+"\",\"code\":\""+this.gameCode
								+"\",\"path\":\""+fp
								+"\",\"url\":\""+cf.url+"\"}";
						postError(new DownloadException(9, json));
						pendingByPath.remove(k);
						continue;
					}
					if(cf.finalFile != null && cf.finalFile.exists()){
						cf.downloadedBytes = cf.finalFile.length();
						if(cf.downloadedBytes >= cf.size){
							System.out.println("file length is not shorter than its size, download again?"
								+cf.downloadedBytes+" >= "+cf.size);
						}
					}
					executor.submit(()->{
						warmUpFile(cf);
					});
					++active;
					if(active >= idleThreshold){
						break;
					}
				}
			}
			Log.i("Mcache", "for "+gameCode+" download: "+active+"/"+pendingByPath.size()+" idle:"+(-1));
		}

		void logSuccess() {
			// Speed is bytes per millisecond; a lapse of 0 becomes 1 so the division works.
			try{
				endTime = System.currentTimeMillis();
				long lapse = endTime - startTime;
				if(lapse == 0){
					lapse += 1;
				}
				long seconds = lapse / 1000;
				long speed = totalBytes/lapse;
				Log.i("Mcache", gameCode+" downloaded successfully. time:"+seconds+"."+(lapse % 1000)+" speed:"+speed);
			}catch(Throwable t){
				t.printStackTrace();
			}
		}

		File getBackupFile(){
			// The backup sits next to the list as "ListDocuments.txt.bak".
			getListDocuments();
			return new File(listDocuments.finalFile.getParentFile(), listDocuments.finalFile.getName()+".bak");
		}

		void backupListDocuments() {
			// Replaces any older backup with the current list.
			getListDocuments();
			if(listDocuments.finalFile.exists()){
				File bak = getBackupFile();
				if(bak.exists()){
					bak.delete();
				}
				listDocuments.finalFile.renameTo(bak);
			}
		}

		void scheduleDelete(){
			// The backup is deleted on the executor, after the current list has been read.
			executor.submit(()->{
				deleteBackup();
			});
		}

		CachedFile getListDocuments(){
			// Creates the copy-only handle for the game's list on first use. Size -1 makes
			// download skip the length and digest checks; the object is not added to filesByHash.
			if(listDocuments == null){
				listDocuments = new CachedFile();
				listDocuments.game = this;
				listDocuments.copyOnly = true;
				listDocuments.addSpec(new FileSpec("/ListDocuments.txt", "/ListDocuments.x.txt", this));
				listDocuments.size = -1;
				listDocuments.finalFile = new File(dir, "ListDocuments.txt");
			}
			return listDocuments;
		}

		UrlBase pickBase(){
			// Returns the first base in iteration order and throws when there is none, so callers
			// must check cdnBases first.
			return cdnBases.elements().nextElement();
		}

		void scheduleRetry(){
			// The list is fetched again on the executor, outside the current call.
			executor.submit(()->{
				retryUpdate();
			});
		}

		void scheduleSave(){
			// Does nothing unless saving is enabled. Each call moves scheduledAt forward and
			// queues a save in 10 s; tasks that find a save newer than the last schedule skip, so
			// a burst of calls writes once.
			if(!saveEnabled){
				return;
			}
			scheduledAt = System.currentTimeMillis();
			executor.schedule(()->{
				saveListDocuments(this);
			}, 10000L, TimeUnit.MILLISECONDS);
		}

		void unzipGameZip() throws IOException{
			// Extracts each file entry of the zip into its content's target. Entry names are read
			// as cp1252 on Android N and later; if opening the final file fails, the temp file is
			// opened instead. Entries unknown to the game are counted and logged to the stdout
			// writer set here.
			debugWriter = new PrintWriter(System.out);
			Charset cs = Charset.forName("cp1252");
			ZipFile zip;
			try{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					zip = new ZipFile(gameZip.finalFile, cs);
				}else{
					zip = new ZipFile(gameZip.finalFile);
				}
			}catch(Throwable ignored){
				zip = new ZipFile(gameZip.tempFile);
			}
			Enumeration<? extends ZipEntry> en = zip.entries();
			int dirs = 0;
			int files = 0;
			int copied = 0;
			int notfound = 0;
			while(en.hasMoreElements()){
				ZipEntry ze = en.nextElement();
				// Entry names become game paths with a leading slash and forward slashes, matching
				// list paths.
				String path = ("/"+ze.getName()).replace('\\','/');
				if(ze.isDirectory()){
					++dirs;
					continue;
				}
				++files;
				CachedFile cf = findFileForPath(path);
				if(cf != null){
					InputStream is = zip.getInputStream(ze);
					if(cf.extractFromZip(is, this, path)){
						++copied;
					}
					is.close();
					continue;
				}
				++notfound;
				debugWriter.println(notfound+" can not find item:"+path);
			}
			zip.close();
			// The zip's temp file is deleted only when the last user has finished unzipping. Each
			// user leaves the count in downloadGameZip.
			if(gameZip.users.get() == 1){
				gameZip.tempFile.delete();
			}
			debugWriter.println("downloaded:"+copied+"/"+files+" dirs:"+dirs+" notFound:"+notfound);
			debugWriter.flush();
		}

		public int getProgress(){
			// Returns whichever of zip and file progress is higher.
			if(zipPercent > percent){
				return zipPercent;
			}
			return percent;
		}

		public File getDir() {
			return dir;
		}
	}

	/**
	 * Callbacks for a ResourceEntry's game: progress from 0 to 100, errors and completion; Game
	 * calls them from the executor.
	 */
	public static interface EntryListener{
		// 0 ~ 100
		void onEntryProgress(ResourceEntry entry, int progress);
		void onError(DownloadException error);
		void onEntry(ResourceEntry entry);
	}

	/**
	 * Error posted to listeners with a numeric code, such as 7 for a digest mismatch or refused
	 * connection, 8 for an HTTP status and 9 for exhausted retries. It extends
	 * IllegalStateException, so the unwrapping loops look past it only when it has a cause.
	 */
	public static class DownloadException extends IllegalStateException{
		DownloadException(int code, String message) {
			super(message);
			this.code = code;
		}
		public int code;
		public ResourceEntry entry;
		// stops retrying the same file or game
		boolean fatal;
	}

	/**
	 * Builds a JSON report of disk use for the game directories and the app directory that
	 * contains cacheDir. Symbolic links are counted as links and add no size.
	 */
	private static class StatsReporter{
		int fileCount;
		int linkCount;

		private long sizeOfDir(File dir){
			// Sums file lengths recursively, skipping symbolic links from Android O on; the
			// argument must be a directory or it throws.
			if(!dir.isDirectory()){
				throw new IllegalStateException("should be called with folder");
			}
			long size = 0;
			File[] files = dir.listFiles();
			for(File f: files){
				long len;
				if(f.isDirectory()){
					len = sizeOfDir(f);
				}else{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						try {
							BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class
										, LinkOption.NOFOLLOW_LINKS);
							if(attrs.isSymbolicLink()){
								++linkCount;
								continue;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					++fileCount;
					len = f.length();						
				}
				size += len;
			}
			return size;
		}

		private long appendGames(StringBuilder sb){
			// Adds the size of each game directory by name, then the top-level file bytes, the
			// grand total and the file and link counts.
			File[] dirs = cacheDir.listFiles();
			sb.append("\"games\":{");
			long totalSize = 0;
			long fileSize = 0;
			boolean first = true;
			for(File dir: dirs){
				String name = dir.getName();
				long size;
				if(dir.isDirectory()){
					size = sizeOfDir(dir);
					if(first){
						first = false;
					}else{
						sb.append(',');
					}
					sb.append('\"').append(name).append("\":").append(size);
				}else{
					++fileCount;
					size = dir.length();
					fileSize += size;
				}
				totalSize += size;
			}
			if(!first){
				sb.append(',');
			}
			sb.append("\"filesGames\":").append(fileSize);
			sb.append(",\"totalGames\":").append(totalSize);
			sb.append(",\"files\":").append(fileCount);
			sb.append(",\"links\":").append(linkCount);
			sb.append("}");
			return totalSize;
		}

		private String buildReport(){
			// Resets the counters, adds the games section and then sizes every sibling of
			// cacheDir; the result is also written to the log.
			fileCount = 0;
			linkCount = 0;
			StringBuilder sb = new StringBuilder("{");
			long totalSize = appendGames(sb);
			File appDir = cacheDir.getParentFile();
			File[] files = appDir.listFiles();
			long fileSize = 0;
			for(File f: files){
				long size;
				if(f.isDirectory()){
					if(f.equals(cacheDir)){
						continue;
					}
					size = sizeOfDir(f);
					String name = f.getName();
					sb.append(',');
					sb.append('\"').append(name).append("\":").append(size);
				}else{
					size = f.length();
					fileSize += size;
				}
				totalSize += size;
			}
			sb.append(",\"files\":").append(fileSize);
			sb.append(",\"total\":").append(totalSize);
			sb.append(",\"files\":").append(fileCount);
			sb.append(",\"links\":").append(linkCount);
			sb.append("}");
			String json = sb.toString();
			Log.i("Mcache", json);
			return json;
		}
	}
}
