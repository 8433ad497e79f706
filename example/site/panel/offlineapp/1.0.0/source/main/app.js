var devices = JSON.parse(bha.prefetchData()).devices;
function toggle() {
  bha.nativeCall("BoneBridge.getServiceList", "{}", "1", location.href);
}
