/*
 * The page agent. TabManager injects it into every tab's pages (AndroidShim.pageAgentScript binds
 * `webkit`). On a product page it reads the product, schema.org Product in JSON-LD first, else the
 * meta tags, and posts {type: "productExtracted", payload} to the native side. When the URL changes
 * without a load it posts {type: "pageChanged"} and reads the page again.
 */
var bridge = webkit.messageHandlers.pcBridge;
var lastUrl = location.href;

function meta(name) {
  var el = document.querySelector('meta[property="' + name + '"], meta[name="' + name + '"]');
  return el ? (el.getAttribute('content') || '').trim() : '';
}

function toPrice(value) {
  var n = parseFloat(String(value == null ? '' : value).replace(/[^0-9.]/g, ''));
  return isNaN(n) ? 0 : Math.round(n);
}

function first(value) {
  return Array.isArray(value) ? value[0] : value;
}

// Every schema.org Product in the page's JSON-LD, nested in arrays or @graph included.
function jsonLdProducts() {
  var found = [];
  function visit(node) {
    if (!node || typeof node !== 'object') return;
    if (Array.isArray(node)) { node.forEach(visit); return; }
    var type = node['@type'];
    if (type === 'Product' || (Array.isArray(type) && type.indexOf('Product') >= 0)) found.push(node);
    if (node['@graph']) visit(node['@graph']);
  }
  var scripts = document.querySelectorAll('script[type="application/ld+json"]');
  for (var i = 0; i < scripts.length; i++) {
    try { visit(JSON.parse(scripts[i].textContent)); } catch (e) { /* not JSON: skipped */ }
  }
  return found;
}

function fromJsonLd(p) {
  var offer = first(p.offers) || {};
  var image = first(p.image);
  return {
    title: String(p.name || '').trim(),
    price: toPrice(offer.price != null ? offer.price : offer.lowPrice),
    jan: p.gtin13 || p.gtin || null,
    gtin14: p.gtin14 || null,
    modelNumber: p.mpn || p.sku || null,
    imageUrl: image ? String(image.url || image) : null
  };
}

function fromMeta() {
  return {
    title: meta('og:title'),
    price: toPrice(meta('product:price:amount')),
    imageUrl: meta('og:image') || null
  };
}

function readProduct() {
  var products = jsonLdProducts();
  var found = products.length ? fromJsonLd(products[0]) : fromMeta();
  if (!found.title || !(found.price > 0)) return null;
  var product = { url: location.href, siteName: meta('og:site_name') || location.hostname };
  for (var key in found) {
    if (found[key] != null && found[key] !== '') product[key] = found[key];
  }
  return product;
}

function check() {
  var product = readProduct();
  if (!product) return Promise.resolve(null);
  return bridge.postMessage({ type: 'productExtracted', payload: product }).catch(function () { return null; });
}

function onUrlChange() {
  if (location.href === lastUrl) return;
  lastUrl = location.href;
  bridge.postMessage({ type: 'pageChanged' }).catch(function () { return null; });
  check();
}

['pushState', 'replaceState'].forEach(function (name) {
  var original = history[name];
  history[name] = function () {
    var result = original.apply(this, arguments);
    onUrlChange();
    return result;
  };
});
window.addEventListener('popstate', onUrlChange);

check();
