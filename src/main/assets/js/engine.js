/*
 * The price-comparison engine bundle. EngineController runs it in a hidden WebView with `webkit`
 * bound to the native bridge. window.pcEngine.search(id, product) asks the Rakuten Ichiba Item
 * Search API (JSON, formatVersion 2) for the product's JAN, else its model number, else its title,
 * ranks the hits and posts {type: "searchResult", payload: {id, verdict}}. The endpoint and the
 * applicationId are settings in the bundle's storage.
 */
var bridge = webkit.messageHandlers.pcBridge;
var DEFAULT_ENDPOINT = 'https://app.rakuten.co.jp/services/api/IchibaItem/Search/20220601';
var ENDPOINT_KEY = 'engine.endpoint';
var APP_ID_KEY = 'engine.applicationId';
var cancelled = {};

function post(type, payload) {
  return bridge.postMessage({ type: type, payload: payload });
}

function settings() {
  return post('storageGet', { keys: [ENDPOINT_KEY, APP_ID_KEY] }).then(function (stored) {
    return {
      endpoint: stored[ENDPOINT_KEY] || DEFAULT_ENDPOINT,
      applicationId: stored[APP_ID_KEY] || ''
    };
  });
}

// The response body arrives as base64 of its UTF-8 bytes.
function decodeBody(b64) {
  return decodeURIComponent(escape(atob(b64 || '')));
}

function keywordOf(product) {
  var word = product.jan || product.modelNumber || product.title || '';
  return String(word).trim().slice(0, 120);
}

function words(text) {
  return String(text || '').toLowerCase().split(/[\s\u3000/()（）【】\[\]「」,、・|]+/).filter(function (w) {
    return w.length >= 2;
  });
}

// Tier 3 for an id match, else 2, 1 or 0 by the share of the title's words that the hit's name holds.
function tierOf(product, name, idMatch) {
  if (idMatch) return 3;
  var titleWords = words(product.title);
  if (!titleWords.length) return 0;
  var lower = String(name || '').toLowerCase();
  var held = titleWords.filter(function (w) { return lower.indexOf(w) >= 0; }).length;
  var share = held / titleWords.length;
  if (share >= 0.8) return 2;
  if (share >= 0.5) return 1;
  return 0;
}

function toItem(product, hit) {
  var text = (hit.itemName || '') + ' ' + (hit.itemCaption || '');
  var ids = [product.jan, product.modelNumber].filter(function (id) { return id; });
  var idMatch = ids.some(function (id) { return text.toLowerCase().indexOf(String(id).toLowerCase()) >= 0; });
  var price = Number(hit.itemPrice) || 0;
  var images = hit.mediumImageUrls || [];
  return {
    shopName: hit.shopName || '',
    itemName: hit.itemName || '',
    price: price,
    point: Math.floor(price * (Number(hit.pointRate) || 0) / 100),
    shipcost: hit.postageFlag === 0 ? 0 : null,
    detailPageUrl: hit.itemUrl || '',
    imageUrl: images.length ? String(images[0]) : null,
    cmpConfTier: tierOf(product, hit.itemName, idMatch),
    matchKindRaw: idMatch ? 'idMatch' : 'relevance'
  };
}

function effective(item) {
  return item.price + (item.shipcost || 0) - (item.point || 0);
}

// Best first: higher tier, then lower effective price; the product's own page is left out.
function rank(product, hits) {
  return hits.map(function (hit) { return toItem(product, hit); })
    .filter(function (item) { return item.detailPageUrl !== product.url; })
    .sort(function (a, b) { return (b.cmpConfTier - a.cmpConfTier) || (effective(a) - effective(b)); });
}

function searchRakuten(product, conf) {
  var url = conf.endpoint + '?format=json&formatVersion=2&hits=30' +
    '&applicationId=' + encodeURIComponent(conf.applicationId) +
    '&keyword=' + encodeURIComponent(keywordOf(product));
  return post('nativeFetch', { id: String(Date.now()), url: url, method: 'GET', timeoutMs: 15000 })
    .then(function (res) {
      if (res.status !== 200) throw new Error('HTTP ' + res.status);
      return JSON.parse(decodeBody(res.bodyBase64)).Items || [];
    });
}

function search(id, product) {
  var started = Date.now();
  return settings().then(function (conf) {
    return searchRakuten(product, conf).then(function (hits) {
      return { items: rank(product, hits), failed: 0 };
    }, function (e) {
      post('log', 'rakuten search failed: ' + e);
      return { items: [], failed: 1 };
    });
  }).then(function (found) {
    if (cancelled[id]) { delete cancelled[id]; return; }
    return post('searchResult', {
      id: id,
      verdict: {
        items: found.items,
        diagnostics: { elapsedMs: Date.now() - started, sitesSearched: 1, sitesFailed: found.failed }
      }
    });
  });
}

window.pcEngine = {
  search: search,
  cancel: function (id) { cancelled[id] = true; }
};
