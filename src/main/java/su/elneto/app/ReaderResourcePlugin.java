/*
 * A Capacitor plugin that downloads files from configured endpoints into private cache files and
 * tracks each one as an in-memory handle tied to an operation id. It serves handles to the WebView
 * through a tokenised local route. Reads, copy-on-write chunk edits, image inspection and
 * publishing into durable storage all go through the same handle map. The endpoints, displays and
 * files maps are shared by every method: configureEndpoint must run before requestFile, and
 * registerDisplay must run before the route is requested. A route that has no cached file emits a
 * "demand" event and waits for completeDemand or failDemand. A file is deleted only once it has
 * been released and its last open stream has closed.
 */
package su.elneto.app;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Every plugin method ends its PluginCall with resolve or reject, except release and
 * unregisterDisplay, which park the call until the last reader closes. Each error uses the same
 * short string as both code and message.
 */
@CapacitorPlugin(name="ReaderResource")
public class ReaderResourcePlugin extends Plugin {
 /**
  * Registered display URLs are this prefix followed by the display token, and intercept takes
  * whatever follows the prefix as the token.
  */
 private static final String ROUTE="/_elneto_resource/";
 /**
  * The 64 MiB ceiling applies to downloads, chunk writes and legacy imports. The 256 KiB ceiling
  * bounds readChunk, writeChunk and request bodies. The 32 KiB buffer is used for every copy and
  * hash loop.
  */
 private static final long MAX_FILE_BYTES=64L*1024L*1024L; private static final int MAX_CHUNK_BYTES=256*1024; private static final int BUFFER_BYTES=32*1024;
 /**
  * The root cache directory holds temporary and transferred files and is emptied on load, while
  * durableRoot holds published files. Each of the three transfer lanes is its own executor. The
  * fair two-permit semaphore lets at most two full bitmap decodes run at once, in arrival order.
  */
 private File root; private File durableRoot; private final ThreadPoolExecutor manualTransfers=pool(30), readerTransfers=foregroundPool(), prefetchTransfers=pool(8); private final Semaphore decoders=new Semaphore(2,true);
 /**
  * Display tokens, handle ids and endpoint ids are random or caller-chosen strings. These
  * concurrent maps are read from WebView request threads, transfer threads and plugin call
  * threads.
  */
 private final Map<String,Display> displays=new ConcurrentHashMap<>(); private final Map<String,ResourceFile> files=new ConcurrentHashMap<>(); private final Map<String,String> endpoints=new ConcurrentHashMap<>();
 /**
  * The counters exist only for diagnostics. The two flags are one-shot switches that transfer
  * clears with compareAndSet. The latch starts at one, so a transfer that consumes holdNextPublish
  * blocks after renaming its file but before registering the handle.
  */
 private final AtomicInteger active=new AtomicInteger(),peakActive=new AtomicInteger(),reads=new AtomicInteger(),cacheHits=new AtomicInteger(),uncommitted=new AtomicInteger(); private final AtomicLong temporaryBytes=new AtomicLong(),peakTemporaryBytes=new AtomicLong(); private final AtomicBoolean holdNextPublish=new AtomicBoolean(),failNextWrite=new AtomicBoolean(); private final CountDownLatch crashProbe=new CountDownLatch(1);
 /**
  * Core and maximum sizes are equal and core threads time out after two idle seconds, so an idle
  * lane shrinks to zero threads. Once every thread is busy, tasks wait in up to 256 queue slots,
  * and the next one makes execute throw RejectedExecutionException.
  */
 private static ThreadPoolExecutor pool(int size){ThreadPoolExecutor e=new ThreadPoolExecutor(size,size,2,TimeUnit.SECONDS,new ArrayBlockingQueue<>(256)); e.allowCoreThreadTimeOut(true); return e;}
 /**
  * A SynchronousQueue stores nothing, so each task is handed straight to a thread and a new thread
  * is created for it, up to 512. A task arriving while all 512 are busy is rejected instead of
  * queued.
  */
 private static ThreadPoolExecutor foregroundPool(){return new ThreadPoolExecutor(0,512,2,TimeUnit.SECONDS,new SynchronousQueue<>());}
 /**
  * Handles live only in memory, so files left in the cache root by an earlier process can no
  * longer be reached and are deleted here. Subdirectories and the durable directory are left
  * alone.
  */
 @Override public void load(){root=new File(getContext().getCacheDir(),"reader-resource-experiment");root.mkdirs(); durableRoot=new File(getContext().getFilesDir(),"reader-resources/files");durableRoot.mkdirs(); File[] stale=root.listFiles(); if(stale!=null)for(File f:stale)if(f.isFile())f.delete();}
 /**
  * A malformed URL throws MalformedURLException, which the catch also maps to "forbidden", as it
  * does for a missing id, a disallowed scheme or embedded user info. Registering an existing id
  * replaces its URL.
  */
 @PluginMethod public void configureEndpoint(PluginCall call){try{String id=call.getString("endpointId"); URL url=new URL(call.getString("url")); if(id==null||id.isEmpty()||!allowedScheme(url)||url.getUserInfo()!=null)throw new IOException(); endpoints.put(id,url.toString()); call.resolve();}catch(Exception e){call.reject("forbidden","forbidden");}}
 // Cleartext http is only accepted for loopback hosts in debuggable builds.
 private boolean allowedScheme(URL url){boolean debug=(getContext().getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0; return "https".equals(url.getProtocol())||debug&&"http".equals(url.getProtocol())&&("10.0.2.2".equals(url.getHost())||"127.0.0.1".equals(url.getHost())||"localhost".equals(url.getHost()));}

 /**
  * The token is a fresh random UUID, so URLs cannot be predicted from operation ids. An optional
  * cachedFile must declare an image/ media type and a UUID-shaped fileId. It becomes a persistent
  * holder handle, so releasing it never deletes the durable file, and removeStoredFile refuses
  * that file until the handle is released. The file's existence is not checked here: intercept
  * drops the cache on FileNotFoundException. The returned URL reuses the bridge's local origin
  * with the path replaced and any query or fragment cleared.
  */
 @PluginMethod public void registerDisplay(PluginCall call){String operationId=call.getString("operationId"); if(operationId==null||operationId.isEmpty()){call.reject("unavailable","unavailable");return;} String token=UUID.randomUUID().toString(); Display display=new Display(operationId); JSObject cached=call.getObject("cachedFile"); if(cached!=null){try{String mediaType=cached.getString("mediaType",""); if(!mediaType.startsWith("image/"))throw new IOException("invalid-image"); ResourceFile resource=new ResourceFile(durableFile(cached.getString("fileId")),UUID.randomUUID().toString(),operationId,mediaType,""); resource.persistent=true; resource.holder=true; display.cached=resource; files.put(resource.id,resource);}catch(Exception e){rejectFile(call,e);return;}} displays.put(token,display); JSObject result=new JSObject(); result.put("token",token); result.put("url",Uri.parse(bridge.getLocalUrl()).buildUpon().path(ROUTE+token).clearQuery().fragment(null).build().toString()); call.resolve(result);} 
 /**
  * Unregistering cancels the display's future, so an intercept waiting on it returns a 404. The
  * cached handle is released and its operation marked closed. If streams are still open on it,
  * this call is parked and resolved by the last stream's close. An unknown token resolves
  * immediately.
  */
 @PluginMethod public void unregisterDisplay(PluginCall call){String token=call.getString("token",""); Display display=displays.get(token); if(display!=null){display.unregister(); displays.remove(token,display); ResourceFile resource=display.cached; if(resource!=null)synchronized(resource){resource.released=true;resource.operationClosed=true;if(resource.readers!=0){resource.releases.add(call);return;}files.remove(resource.id,resource);}}call.resolve();}

 /**
  * Returns null for any URL outside this origin and route, leaving it to other handlers, and
  * returns a 404 for non-GET requests or unknown and unregistered tokens. A cached file is served
  * first, and a missing one drops the cache and falls through. The compareAndSet means only one
  * "demand" event is sent per display, however many requests arrive concurrently. The request
  * thread then blocks for up to 210 seconds until completeDemand, failDemand, unregisterDisplay or
  * destroy settles the future.
  */
 public WebResourceResponse intercept(WebResourceRequest request){Uri url=request.getUrl(); Uri base=Uri.parse(bridge.getLocalUrl()); if(!base.getScheme().equals(url.getScheme())||!base.getAuthority().equals(url.getAuthority())||url.getPath()==null||!url.getPath().startsWith(ROUTE))return null; String token=url.getPath().substring(ROUTE.length()); Display display=displays.get(token); if(!"GET".equals(request.getMethod())||display==null||display.unregistered)return failure(); ResourceFile cached=display.cached; if(cached!=null){try{WebResourceResponse response=openResource(cached);cacheHits.incrementAndGet();return response;}catch(FileNotFoundException notFound){display.cached=null;files.remove(cached.id,cached);}catch(IOException error){return failure();}} if(display.demanded.compareAndSet(false,true)){JSObject event=new JSObject();event.put("token",token);event.put("operationId",display.operationId);bridge.executeOnMainThread(()->notifyListeners("demand",event));} try{ResourceFile file=display.result.get(210,TimeUnit.SECONDS); if(display.unregistered)return failure(); return openResource(file);}catch(Exception e){return failure();}}
 /**
  * The released check, the open and the reader increment happen under the handle's lock, so
  * release cannot delete the file between them. The wrapper's close runs at most once. The last
  * close deletes a released non-persistent file, resolves any parked release calls, and drops the
  * handle from the map if its operation was closed.
  */
 private WebResourceResponse openResource(ResourceFile resource) throws IOException{FileInputStream stream;synchronized(resource){if(resource.released)throw new IOException("stale-handle");stream=new FileInputStream(resource.file);resource.readers++;}reads.incrementAndGet();FilterInputStream wrapped=new FilterInputStream(stream){private final AtomicBoolean closed=new AtomicBoolean();@Override public void close()throws IOException{if(!closed.compareAndSet(false,true))return;try{super.close();}finally{reads.decrementAndGet();synchronized(resource){resource.readers--;if(resource.released&&resource.readers==0&&!resource.persistent)resource.file.delete();if(resource.readers==0){for(PluginCall release:resource.releases)release.resolve();resource.releases.clear();if(resource.operationClosed)files.remove(resource.id,resource);}}}}};return new WebResourceResponse(resource.mediaType,null,200,"OK",Collections.singletonMap("Cache-Control","no-store"),wrapped);}
 /**
  * Failures carry an empty body with no-store, so the WebView does not cache the miss.
  */
 private WebResourceResponse failure(){return new WebResourceResponse("text/plain","UTF-8",404,"Unavailable",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(new byte[0]));}
 /**
  * An unknown token resolves quietly. A handle that is missing, released or owned by another
  * operation fails the future with stale-handle, so the waiting request gets a 404. Completing a
  * future that is already settled has no effect, so only the first outcome reaches intercept.
  */
 @PluginMethod public void completeDemand(PluginCall call){Display display=displays.get(call.getString("token","")); ResourceFile file=files.get(call.getString("handleId","")); if(display==null){call.resolve();return;} if(file==null||file.released||!display.operationId.equals(file.operationId)){display.result.completeExceptionally(new IOException("stale-handle"));call.reject("stale-handle","stale-handle");return;} display.result.complete(file);if(display.unregistered)displays.remove(call.getString("token",""),display);call.resolve();}
 /**
  * Fails the waiting request with a 404. As in completeDemand, the map entry is dropped only if
  * the display was already unregistered.
  */
 @PluginMethod public void failDemand(PluginCall call){Display display=displays.get(call.getString("token",""));if(display!=null){display.result.completeExceptionally(new IOException("unavailable"));if(display.unregistered)displays.remove(call.getString("token",""),display);}call.resolve();}
 /**
  * The lane defaults to "reader". An unknown lane name, or an executor that refuses the task,
  * rejects the call with "unavailable". On success the call is resolved later from the transfer
  * thread.
  */
 @PluginMethod public void requestFile(PluginCall call){String operationId=call.getString("operationId"); String endpoint=endpoints.get(call.getString("endpointId","")); if(operationId==null||operationId.isEmpty()||endpoint==null){call.reject("forbidden","forbidden");return;} String laneName=call.getString("lane","reader"); ThreadPoolExecutor lane="reader".equals(laneName)?readerTransfers:"manual".equals(laneName)?manualTransfers:"prefetch".equals(laneName)?prefetchTransfers:null; if(lane==null){call.reject("unavailable","unavailable");return;} try{lane.execute(()->transfer(call,endpoint,operationId));}catch(RejectedExecutionException e){call.reject("unavailable","unavailable");}}
 /**
  * Every hop, redirects included, must keep the endpoint's scheme and authority and pass
  * allowedScheme. Redirects are followed by hand: the sixth one fails, since redirects is already
  * 5 at that check. The timeout is clamped, so 90000 becomes 60000 and 0 becomes 1.
  * Accept-Encoding is forced to identity after the caller's headers, which keeps the byte total
  * comparable with Content-Length. An empty body or a length mismatch is rejected. The file is
  * hashed while streaming, synced, and renamed to its handle id. Unlisted error messages become
  * "timeout" or "network" unless an errno cause maps them.
  */
 private void transfer(PluginCall call,String endpoint,String operationId){peakActive.accumulateAndGet(active.incrementAndGet(),(a,b)->Math.max(a,b));HttpURLConnection connection=null;File temp=null;long temporaryUsed=0;try{URL base=new URL(endpoint); URL url=new URL(base,call.getString("path","")); int redirects=0; while(true){if(!allowedScheme(url)||!base.getProtocol().equals(url.getProtocol())||!base.getAuthority().equals(url.getAuthority())||url.getUserInfo()!=null)throw new IOException("forbidden"); connection=(HttpURLConnection)url.openConnection();connection.setInstanceFollowRedirects(false);int timeout=Math.max(1,Math.min(call.getInt("timeoutMs",30000),60000));connection.setConnectTimeout(timeout);connection.setReadTimeout(timeout); String method=call.getString("method","GET");if(!method.matches("GET|POST|PUT|PATCH|DELETE|HEAD"))throw new IOException("forbidden");connection.setRequestMethod(method);JSObject headers=call.getObject("headers",new JSObject());Iterator<String> names=headers.keys();while(names.hasNext()){String name=names.next();String value=headers.getString(name);if(!name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+")||value==null||value.contains("\r")||value.contains("\n")||name.equalsIgnoreCase("Host")||name.equalsIgnoreCase("Content-Length")||name.equalsIgnoreCase("Transfer-Encoding"))throw new IOException("forbidden");connection.setRequestProperty(name,value);}connection.setRequestProperty("Accept-Encoding","identity");String body=call.getString("body");if(body!=null){if(body.length()>MAX_CHUNK_BYTES||method.equals("GET")||method.equals("HEAD"))throw new IOException("forbidden");connection.setDoOutput(true);try(OutputStream out=connection.getOutputStream()){out.write(body.getBytes(StandardCharsets.UTF_8));}} int status=connection.getResponseCode(); if(status>=300&&status<400){String location=connection.getHeaderField("Location"); if(redirects++>=5||location==null)throw new IOException("network"); url=new URL(url,location);connection.disconnect();continue;} if(status==401)throw new IOException("unauthorized"); if(status==403)throw new IOException("forbidden"); if(status<200||status>=300)throw new IOException("network"); long length=connection.getContentLengthLong(); if(length>MAX_FILE_BYTES)throw new IOException("no-space"); temp=File.createTempFile("transfer-",".tmp",root); MessageDigest digest=MessageDigest.getInstance("SHA-256"); byte[] buffer=new byte[BUFFER_BYTES]; long total=0; try(InputStream in=connection.getInputStream();FileOutputStream out=new FileOutputStream(temp)){int read;while((read=in.read(buffer))!=-1){total+=read;if(total>MAX_FILE_BYTES)throw new IOException("no-space");if(failNextWrite.compareAndSet(true,false))throw new IOException(new ErrnoException("write",OsConstants.ENOSPC));out.write(buffer,0,read);digest.update(buffer,0,read);temporaryUsed=total;peakTemporaryBytes.accumulateAndGet(temporaryBytes.addAndGet(read),(a,b)->Math.max(a,b));}out.getFD().sync();} if(total==0||length>=0&&total!=length)throw new IOException("invalid-image"); String mediaType=connection.getContentType();if(mediaType!=null)mediaType=mediaType.split(";",2)[0].trim();if(mediaType==null||!mediaType.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+"))mediaType="application/octet-stream";String id=UUID.randomUUID().toString(); File resourceFile=new File(root,id);if(!temp.renameTo(resourceFile))throw new IOException("filesystem");if(holdNextPublish.compareAndSet(true,false)){uncommitted.incrementAndGet();crashProbe.await();} StringBuilder hash=new StringBuilder();for(byte value:digest.digest())hash.append(String.format("%02x",value));ResourceFile resource=new ResourceFile(resourceFile,id,operationId,mediaType,hash.toString());files.put(id,resource);call.resolve(resource.handle());return;}}catch(Exception e){if(temp!=null)temp.delete();String fallback=e instanceof SocketTimeoutException?"timeout":"network";String code=fileErrnoCode(e,Arrays.asList("forbidden","unauthorized","no-space","invalid-image","filesystem").contains(e.getMessage())?e.getMessage():fallback);call.reject(code,code);}finally{if(connection!=null)connection.disconnect();temporaryBytes.addAndGet(-temporaryUsed);active.decrementAndGet();}}

 /**
  * The bounds check adds in long, so offset plus length cannot overflow. For a 1000-byte file,
  * offset 900 with length 200 gives 1100 and is rejected. A zero length returns empty data. The
  * read runs under the handle lock, so a concurrent release cannot delete the file mid-read.
  */
 @PluginMethod public void readChunk(PluginCall call){ResourceFile file=files.get(call.getString("handleId","")); Integer offset=call.getInt("offset",0); Integer length=call.getInt("length",0); if(file==null||!file.operationId.equals(call.getString("operationId"))){call.reject("stale-handle","stale-handle");return;} if(offset<0||length<0||length>MAX_CHUNK_BYTES||(long)offset+length>file.file.length()){call.reject("unavailable","unavailable");return;} synchronized(file){if(file.released){call.reject("stale-handle","stale-handle");return;} try(RandomAccessFile random=new RandomAccessFile(file.file,"r")){byte[] out=new byte[length];random.seek(offset);random.readFully(out);JSObject result=new JSObject();result.put("data",Base64.encodeToString(out,Base64.NO_WRAP));call.resolve(result);}catch(IOException e){call.reject("filesystem","filesystem");}}}
 /**
  * Copy-on-write: the source is copied under its lock into a new UUID file, the chunk is written
  * at the offset, and a new handle is returned. The source is left unchanged. The offset may equal
  * the source length, which appends: 1000 bytes with offset 1000 and a 10-byte chunk gives 1010.
  * The new handle is always application/octet-stream with an empty hash. The encoded length is
  * capped before decoding.
  */
 @PluginMethod public void writeChunk(PluginCall call){String encoded=call.getString("data","");String operationId=call.getString("operationId","");if(operationId.isEmpty()||encoded.length()>349528){call.reject("unavailable","unavailable");return;}byte[] chunk;ResourceFile source;long offset;String target;File temp=null;try{chunk=Base64.decode(encoded,Base64.NO_WRAP);if(chunk.length==0||chunk.length>MAX_CHUNK_BYTES){call.reject("unavailable","unavailable");return;}source=files.get(call.getString("handleId",""));int offsetValue=call.getInt("offset",0);if(source==null||source.released||!source.operationId.equals(operationId)){call.reject("stale-handle","stale-handle");return;}if(offsetValue<0){call.reject("unavailable","unavailable");return;}offset=offsetValue;if(offset>source.file.length()||offset+chunk.length>MAX_FILE_BYTES){call.reject("unavailable","unavailable");return;}target=UUID.randomUUID().toString();temp=new File(root,target);synchronized(source){if(source.released)throw new IOException("stale-handle");try(InputStream in=new FileInputStream(source.file);OutputStream out=new FileOutputStream(temp)){byte[] buffer=new byte[BUFFER_BYTES];int read;while((read=in.read(buffer))!=-1)out.write(buffer,0,read);}}try(RandomAccessFile random=new RandomAccessFile(temp,"rw")){random.seek(offset);random.write(chunk);random.getFD().sync();}ResourceFile result=new ResourceFile(temp,target,operationId,"application/octet-stream","");files.put(target,result);call.resolve(result.handle());}catch(Exception e){if(temp!=null)temp.delete();call.reject("filesystem","filesystem");}}
 /**
  * Marks the handle released so later reads, writes and demands refuse it. A non-persistent file
  * is deleted now if no streams are open; otherwise the call is parked until the last close. The
  * handle stays in the map until closeOperation, or until the final close after that.
  */
 @PluginMethod public void release(PluginCall call){ResourceFile file=files.get(call.getString("handleId","")); if(file==null||!file.operationId.equals(call.getString("operationId"))){call.reject("stale-handle","stale-handle");return;} synchronized(file){file.released=true; if(file.readers==0){if(!file.persistent)file.file.delete();call.resolve();}else file.releases.add(call);}}
 /**
  * Only a canonical 8-4-4-4-12 hexadecimal id is accepted, so it cannot contain separators or dot
  * segments and always names a direct child of durableRoot.
  */
 private File durableFile(String fileId)throws IOException{if(fileId==null||!fileId.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"))throw new IOException("forbidden");return new File(durableRoot,fileId);}
 /**
  * Shared ownership check: the handle must exist, be unreleased and belong to the caller's
  * operation id, or the call fails with stale-handle.
  */
 private ResourceFile ownedFile(PluginCall call)throws IOException{ResourceFile file=files.get(call.getString("handleId",""));if(file==null||file.released||!file.operationId.equals(call.getString("operationId")))throw new IOException("stale-handle");return file;}
 /**
  * Bounds are decoded first, then inSampleSize doubles until the sampled pixel count is at most
  * 1,048,576. For 4000x3000, sample 2 gives 2000x1500, which is still too large, and sample 4
  * gives 1000x750, which fits. The decoded bitmap is recycled at once, because this decode only
  * proves the image is readable. The reported media type comes from the decoder, not from the
  * handle.
  */
 private JSObject inspect(File file)throws Exception{if(!file.isFile()||file.length()<=0)throw new IOException("invalid-image");BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),bounds);if(bounds.outWidth<=0||bounds.outHeight<=0||bounds.outMimeType==null)throw new IOException("invalid-image");BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;while(((long)bounds.outWidth+options.inSampleSize-1)/options.inSampleSize*(((long)bounds.outHeight+options.inSampleSize-1)/options.inSampleSize)>1_048_576)options.inSampleSize*=2;decoders.acquire();try{Bitmap bitmap=BitmapFactory.decodeFile(file.getPath(),options);if(bitmap==null)throw new IOException("invalid-image");bitmap.recycle();}finally{decoders.release();}MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream input=new FileInputStream(file)){byte[] buffer=new byte[BUFFER_BYTES];int read;while((read=input.read(buffer))!=-1)digest.update(buffer,0,read);}StringBuilder hash=new StringBuilder();for(byte value:digest.digest())hash.append(String.format("%02x",value));JSObject result=new JSObject();result.put("byteLength",file.length());result.put("mediaType",bounds.outMimeType);result.put("sha256",hash.toString());return result;}
 /**
  * Messages outside the listed codes collapse to "filesystem", and errno causes take priority over
  * both.
  */
 private void rejectFile(PluginCall call,Exception e){String code=fileErrnoCode(e,Arrays.asList("forbidden","invalid-image","stale-handle","no-space","unavailable").contains(e.getMessage())?e.getMessage():"filesystem");call.reject(code,code);}
 /**
  * Walks the whole cause chain. For example, failNextWrite's IOException has a message that is not
  * a known code, but its ErrnoException cause carries ENOSPC, so transfer reports "no-space"
  * instead of "network".
  */
 private String fileErrnoCode(Exception e,String fallback){Throwable current=e;while(current!=null){if(current instanceof ErrnoException){int code=((ErrnoException)current).errno;if(code==OsConstants.ENOSPC)return"no-space";if(code==OsConstants.EACCES||code==OsConstants.EPERM)return"forbidden";}current=current.getCause();}return fallback;}
 /**
  * Inspects the handle's current file, which may be a cache file or a published durable file.
  */
 @PluginMethod public void inspectFile(PluginCall call){try{call.resolve(inspect(ownedFile(call).file));}catch(Exception e){rejectFile(call,e);}}
 /**
  * Refuses if the handle is already persistent, has open streams, or its target exists, so a
  * published id is never overwritten. After the rename, the directory is fsynced so the new entry
  * survives a crash. The same handle then points at the durable file and is persistent, so a later
  * release leaves the file in place.
  */
 @PluginMethod public void publishFile(PluginCall call){try{ResourceFile source=ownedFile(call);File target=durableFile(call.getString("fileId"));synchronized(source){if(source.persistent||source.readers!=0||target.exists())throw new IOException("stale-handle");if(!source.file.renameTo(target))throw new IOException("filesystem");source.file=target;source.persistent=true;FileDescriptor directory=Os.open(durableRoot.getPath(),OsConstants.O_RDONLY,0);try{Os.fsync(directory);}finally{Os.close(directory);}}call.resolve();}catch(Exception e){rejectFile(call,e);}}
 /**
  * A missing or undecodable file resolves with info set to null; every other error rejects the
  * call.
  */
 @PluginMethod public void statFile(PluginCall call){try{File file=durableFile(call.getString("fileId"));JSObject result=new JSObject();if(!file.exists())result.put("info",JSONObject.NULL);else{try{result.put("info",inspect(file));}catch(IOException invalid){if(!"invalid-image".equals(invalid.getMessage()))throw invalid;result.put("info",JSONObject.NULL);}}call.resolve(result);}catch(Exception e){rejectFile(call,e);}}
 /**
  * Wraps an existing durable file as a persistent holder handle. The media type and hash are
  * copied from the caller's "published" object without being recomputed here.
  */
 @PluginMethod public void acquireStoredFile(PluginCall call){try{String operationId=call.getString("operationId","");if(operationId.isEmpty())throw new IOException("stale-handle");File stored=durableFile(call.getString("fileId"));if(!stored.isFile())throw new IOException("invalid-image");JSObject published=call.getObject("published");if(published==null)throw new IOException("stale-handle");ResourceFile resource=new ResourceFile(stored,UUID.randomUUID().toString(),operationId,published.getString("mediaType"),published.getString("sha256"));resource.persistent=true;resource.holder=true;files.put(resource.id,resource);call.resolve(resource.handle());}catch(Exception e){rejectFile(call,e);}}
 /**
  * Checks every handle under its lock and refuses while any handle on this file has open streams
  * or is an unreleased holder. A file that is already missing resolves successfully.
  */
 @PluginMethod public void removeStoredFile(PluginCall call){try{File target=durableFile(call.getString("fileId"));for(ResourceFile candidate:files.values())synchronized(candidate){if(candidate.file.equals(target)&&(candidate.readers!=0||candidate.holder&&!candidate.released))throw new IOException("unavailable");}if(target.exists()&&!target.delete())throw new IOException("filesystem");call.resolve();}catch(Exception e){rejectFile(call,e);}}
 // The copy is checked against the legacy FNV-1a hash before it becomes a handle.
 @PluginMethod public void importLegacyFile(PluginCall call){File temporary=null;try{String relative=call.getString("path","");String operationId=call.getString("operationId","");if(operationId.isEmpty()||!relative.startsWith("downloads/")||relative.contains("%")||relative.contains("\\")||relative.indexOf('\0')>=0)throw new IOException("forbidden");for(String part:relative.split("/",-1))if(part.isEmpty()||part.equals(".")||part.equals(".."))throw new IOException("forbidden");File root=new File(getContext().getFilesDir(),"downloads").getCanonicalFile();File source=new File(getContext().getFilesDir(),relative).getCanonicalFile();if(!source.getPath().startsWith(root.getPath()+File.separator)||!source.isFile())throw new IOException("forbidden");if(source.length()>MAX_FILE_BYTES)throw new IOException("no-space");temporary=File.createTempFile("legacy-",".tmp",this.root);int hash=0x811c9dc5;try(InputStream input=new FileInputStream(source);FileOutputStream output=new FileOutputStream(temporary)){byte[] buffer=new byte[BUFFER_BYTES];int read;while((read=input.read(buffer))!=-1){output.write(buffer,0,read);for(int index=0;index<read;index++)hash=(hash^(buffer[index]&255))*16777619;}output.getFD().sync();}String expected=call.getString("legacyHash");if(expected!=null&&!expected.isEmpty()&&!expected.equals(String.format("%08x",hash)))throw new IOException("invalid-image");JSObject info=inspect(temporary);ResourceFile file=new ResourceFile(temporary,UUID.randomUUID().toString(),operationId,info.getString("mediaType"),info.getString("sha256"));files.put(file.id,file);call.resolve(file.handle());}catch(Exception e){if(temporary!=null)temporary.delete();rejectFile(call,e);}}
 /**
  * Takes a snapshot without locking, so the numbers may be slightly inconsistent with each other.
  * The reader lane's SynchronousQueue always reports size zero, so pending counts only the other
  * two lanes. In debuggable builds, each thread contributes the first frame whose class name
  * matches, counted by location. The descriptor count is -1 if /proc/self/fd cannot be listed.
  */
 @PluginMethod public void diagnostics(PluginCall call){JSObject result=new JSObject();result.put("active",active.get());result.put("peakActive",peakActive.get());result.put("readLeases",reads.get());result.put("temporaryBytes",temporaryBytes.get());result.put("cacheHits",cacheHits.get());result.put("peakTemporaryBytes",peakTemporaryBytes.get());result.put("routes",displays.size());result.put("handles",files.size());result.put("bufferBytes",BUFFER_BYTES);result.put("workers",manualTransfers.getPoolSize()+readerTransfers.getPoolSize()+prefetchTransfers.getPoolSize());result.put("manualActive",manualTransfers.getActiveCount());result.put("readerActive",readerTransfers.getActiveCount());result.put("prefetchActive",prefetchTransfers.getActiveCount());result.put("pending",manualTransfers.getQueue().size()+readerTransfers.getQueue().size()+prefetchTransfers.getQueue().size());result.put("uncommitted",uncommitted.get());File[] rootFiles=root.listFiles();result.put("diskFiles",rootFiles==null?-1:rootFiles.length);result.put("javaUsedBytes",Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());result.put("nativeHeapBytes",android.os.Debug.getNativeHeapAllocatedSize());int demanded=0,unresolved=0;for(Display display:displays.values()){if(display.demanded.get())demanded++;if(display.demanded.get()&&!display.result.isDone())unresolved++;}result.put("demandedRoutes",demanded);result.put("unresolvedRoutes",unresolved);if((getContext().getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0){Map<String,Integer> frames=new TreeMap<>();for(StackTraceElement[] stack:Thread.getAllStackTraces().values())for(StackTraceElement frame:stack){if(frame.getClassName().contains("ReaderResource")||frame.getClassName().contains("WebViewAssetLoader")){String key=frame.getClassName()+"."+frame.getMethodName()+":"+frame.getLineNumber();frames.put(key,frames.getOrDefault(key,0)+1);break;}}result.put("resourceThreadFrames",new JSONObject(frames));}String[] open=new File("/proc/self/fd").list();result.put("fileDescriptors",open==null?-1:open.length);call.resolve(result);}
 // Test hooks, only honoured in debuggable builds.
 @PluginMethod public void holdNextPublish(PluginCall call){if((getContext().getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0){holdNextPublish.set(true);call.resolve();}else call.reject("forbidden","forbidden");}
 /**
  * Arms a single failure in the next transfer's write loop: it is thrown as ENOSPC, so that
  * transfer is rejected with "no-space".
  */
 @PluginMethod public void failNextWrite(PluginCall call){if((getContext().getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0){failNextWrite.set(true);call.resolve();}else call.reject("forbidden","forbidden");}
 /**
  * Only handles that are already released are marked closed. Those without readers leave the map
  * now, and the rest leave on their last close. Unreleased handles of the operation are left as
  * they are.
  */
 @PluginMethod public void closeOperation(PluginCall call){String operationId=call.getString("operationId","");for(ResourceFile file:files.values())synchronized(file){if(file.operationId.equals(operationId)&&file.released){file.operationClosed=true;if(file.readers==0)files.remove(file.id,file);}}call.resolve();}
 /**
  * shutdown lets running and queued transfers finish. Failing every display future wakes request
  * threads blocked in intercept, so they return 404s instead of waiting out the 210 seconds.
  */
 @Override protected void handleOnDestroy(){manualTransfers.shutdown();readerTransfers.shutdown();prefetchTransfers.shutdown();for(Display display:displays.values())display.result.completeExceptionally(new IOException("unavailable"));displays.clear();}

 /**
  * All mutable fields are read and written under the object's own monitor. The file field is not
  * final because publishFile repoints it to the durable location. The handle result reports the
  * current file length, which is measured when it is built.
  */
 private static class ResourceFile{boolean released,holder,persistent,operationClosed;File file;final String id,operationId,mediaType,sha256;int readers;final List<PluginCall> releases=new ArrayList<>();ResourceFile(File file,String id,String operationId,String mediaType,String sha256){this.file=file;this.id=id;this.operationId=operationId;this.mediaType=mediaType;this.sha256=sha256;}JSObject handle(){JSObject result=new JSObject();result.put("handleId",id);result.put("operationId",operationId);result.put("byteLength",file.length());result.put("mediaType",mediaType);return result;}}
 /**
  * The future settles once, and the first of completeDemand, failDemand, unregister or destroy
  * wins. The cached field is volatile because intercept clears it from request threads while
  * registerDisplay set it on another thread.
  */
 static class Display{final String operationId;final AtomicBoolean demanded=new AtomicBoolean();final CompletableFuture<ResourceFile> result=new CompletableFuture<>();volatile boolean unregistered;volatile ResourceFile cached;Display(String operationId){this.operationId=operationId;}void unregister(){unregistered=true;result.completeExceptionally(new CancellationException("view-released"));}}
}
