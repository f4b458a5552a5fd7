// The page's save path inside the app: cuteboySave(blob, name) hands a Blob to the app through the
// CUTEPDF_SAVE_* prompts, in base64 chunks of at most 196,608 bytes. A prompt that answers null
// aborts the transfer. Clicks on <a download> links are saved the same way.
(function () {
  var CHUNK = 196608;
  function base64(buffer) {
    var bytes = new Uint8Array(buffer), text = '';
    for (var i = 0; i < bytes.length; i += 8192) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    return btoa(text);
  }
  function abort(id) {
    prompt('CUTEPDF_SAVE_ABORT', JSON.stringify({ id: id }));
    return false;
  }
  window.cuteboySave = async function (blob, name) {
    var id = prompt('CUTEPDF_SAVE_START', JSON.stringify({ size: blob.size, type: blob.type || 'application/octet-stream', name: name || 'document.pdf' }));
    if (id === null) return false;
    for (var at = 0; at < blob.size; at += CHUNK) {
      var data = base64(await blob.slice(at, at + CHUNK).arrayBuffer());
      if (prompt('CUTEPDF_SAVE_CHUNK', JSON.stringify({ id: id, data: data })) === null) return abort(id);
    }
    if (prompt('CUTEPDF_SAVE_FINISH', JSON.stringify({ id: id })) === null) return abort(id);
    return true;
  };
  document.addEventListener('click', async function (event) {
    var link = event.target.closest && event.target.closest('a[download]');
    if (!link) return;
    event.preventDefault();
    var blob = await (await fetch(link.href)).blob();
    cuteboySave(blob, link.getAttribute('download') || 'document.pdf');
  });
})();
