-- The POS database. Each statement ends with ';' at the end of a line; PosDatabase.Schema runs them in order.
-- Money in paise, rates in basis points, stock in thousandths of a unit, times in epoch ms, flags 0/1.

CREATE TABLE setting (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL);

CREATE TABLE app_user (
  id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, role TEXT NOT NULL,
  pin_hash TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 1,
  max_discount_bp INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL DEFAULT 0);

CREATE TABLE audit_log (id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, actor TEXT NOT NULL,
  action TEXT NOT NULL, detail TEXT NOT NULL DEFAULT '', authorised_by TEXT);

CREATE TABLE category (
  id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
  sort_order INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 1);

CREATE TABLE menu_item (
  id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL REFERENCES category(id),
  name TEXT NOT NULL, price_paise INTEGER NOT NULL, online_price_paise INTEGER,
  tax_rate_bp INTEGER NOT NULL DEFAULT 0, price_includes_tax INTEGER NOT NULL DEFAULT 0,
  food_type TEXT NOT NULL DEFAULT 'VEG', short_code TEXT, num_code TEXT,
  hsn TEXT NOT NULL DEFAULT '', is_favorite INTEGER NOT NULL DEFAULT 0,
  open_price INTEGER NOT NULL DEFAULT 0, image TEXT, track_stock INTEGER NOT NULL DEFAULT 0,
  active INTEGER NOT NULL DEFAULT 1, sort_order INTEGER NOT NULL DEFAULT 0);

CREATE TABLE menu_variant (id INTEGER PRIMARY KEY AUTOINCREMENT, menu_item_id INTEGER NOT NULL,
  name TEXT NOT NULL, price_paise INTEGER NOT NULL, online_price_paise INTEGER, sort_order INTEGER NOT NULL DEFAULT 0);
CREATE TABLE addon_group (id INTEGER PRIMARY KEY AUTOINCREMENT, menu_item_id INTEGER NOT NULL,
  name TEXT NOT NULL, min_select INTEGER NOT NULL DEFAULT 0, max_select INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT 0);
CREATE TABLE addon (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL,
  name TEXT NOT NULL, price_paise INTEGER NOT NULL, online_price_paise INTEGER, sort_order INTEGER NOT NULL DEFAULT 0);

CREATE TABLE dining_table (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
  area TEXT NOT NULL DEFAULT '', active INTEGER NOT NULL DEFAULT 1, sort_order INTEGER NOT NULL DEFAULT 0);

CREATE TABLE waiter (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
  phone TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '', active INTEGER NOT NULL DEFAULT 1);

CREATE TABLE customer (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL UNIQUE,
  name TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '', locality TEXT NOT NULL DEFAULT '',
  gstin TEXT, email TEXT NOT NULL DEFAULT '', birth_date TEXT, anniversary TEXT,
  tags TEXT NOT NULL DEFAULT '', favorite INTEGER NOT NULL DEFAULT 0, no_updates INTEGER NOT NULL DEFAULT 0,
  created_at INTEGER NOT NULL);
CREATE TABLE customer_price (customer_id INTEGER NOT NULL, menu_item_id INTEGER NOT NULL,
  price_paise INTEGER NOT NULL, PRIMARY KEY (customer_id, menu_item_id));

CREATE TABLE bill (
  id INTEGER PRIMARY KEY AUTOINCREMENT, bill_no INTEGER NOT NULL, order_type TEXT NOT NULL,
  table_id INTEGER, customer_id INTEGER, waiter_id INTEGER, covers INTEGER NOT NULL DEFAULT 0,
  note TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT 'OPEN',
  aggregator_order_id TEXT NOT NULL DEFAULT '',
  subtotal_paise INTEGER NOT NULL DEFAULT 0, discount_paise INTEGER NOT NULL DEFAULT 0,
  tax_paise INTEGER NOT NULL DEFAULT 0, delivery_paise INTEGER NOT NULL DEFAULT 0,
  container_paise INTEGER NOT NULL DEFAULT 0, round_off_paise INTEGER NOT NULL DEFAULT 0,
  total_paise INTEGER NOT NULL DEFAULT 0, tip_paise INTEGER NOT NULL DEFAULT 0,
  waived_paise INTEGER NOT NULL DEFAULT 0, points_used INTEGER NOT NULL DEFAULT 0,
  complimentary INTEGER NOT NULL DEFAULT 0, complimentary_reason TEXT,
  commission_bp INTEGER NOT NULL DEFAULT 0, gateway TEXT, payment_note TEXT,
  created_by TEXT NOT NULL, created_at INTEGER NOT NULL, printed_at INTEGER,
  settled_at INTEGER, settled_by TEXT, cancel_reason TEXT, cancelled_by TEXT, synced_at INTEGER);
CREATE TABLE bill_item (
  id INTEGER PRIMARY KEY AUTOINCREMENT, bill_id INTEGER NOT NULL, menu_item_id INTEGER,
  name_snapshot TEXT NOT NULL, qty INTEGER NOT NULL, price_paise INTEGER NOT NULL,
  tax_rate_bp INTEGER NOT NULL DEFAULT 0, price_includes_tax INTEGER NOT NULL DEFAULT 0,
  variant_id INTEGER, addon_ids TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '',
  kot_id INTEGER, void_reason TEXT, voided_by TEXT, created_at INTEGER NOT NULL);
CREATE TABLE kot (id INTEGER PRIMARY KEY AUTOINCREMENT, bill_id INTEGER NOT NULL, kot_no INTEGER NOT NULL,
  created_by TEXT NOT NULL, created_at INTEGER NOT NULL, ready_at INTEGER);
CREATE TABLE payment (id INTEGER PRIMARY KEY AUTOINCREMENT, bill_id INTEGER, customer_id INTEGER,
  mode TEXT NOT NULL, amount_paise INTEGER NOT NULL, gateway TEXT, note TEXT NOT NULL DEFAULT '',
  created_by TEXT NOT NULL, created_at INTEGER NOT NULL);
CREATE TABLE bill_discount (id INTEGER PRIMARY KEY AUTOINCREMENT, bill_id INTEGER NOT NULL,
  scope TEXT NOT NULL, target_id INTEGER, percent INTEGER NOT NULL, value INTEGER NOT NULL,
  amount_paise INTEGER NOT NULL, reason TEXT NOT NULL, authorised_by TEXT NOT NULL, created_at INTEGER NOT NULL);

CREATE TABLE cash_entry (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL,
  amount_paise INTEGER NOT NULL, note TEXT NOT NULL DEFAULT '', created_by TEXT NOT NULL, created_at INTEGER NOT NULL);
CREATE TABLE day_end (id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL UNIQUE,
  expected_paise INTEGER NOT NULL, counted_paise INTEGER, note TEXT NOT NULL DEFAULT '',
  closed_by TEXT NOT NULL, closed_at INTEGER NOT NULL);

CREATE TABLE customer_ledger (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id INTEGER NOT NULL,
  kind TEXT NOT NULL, amount_paise INTEGER NOT NULL, mode TEXT, bill_nos TEXT NOT NULL DEFAULT '',
  note TEXT NOT NULL DEFAULT '', advance_kept_paise INTEGER NOT NULL DEFAULT 0, promise_date TEXT,
  created_by TEXT NOT NULL, created_at INTEGER NOT NULL);
CREATE TABLE loyalty_entry (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id INTEGER NOT NULL,
  bill_id INTEGER, points INTEGER NOT NULL, created_at INTEGER NOT NULL);

CREATE TABLE inventory_item (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, unit TEXT NOT NULL,
  low_milli INTEGER NOT NULL DEFAULT 0, pack_name TEXT, pack_size_milli INTEGER,
  active INTEGER NOT NULL DEFAULT 1);
CREATE TABLE recipe_line (menu_item_id INTEGER NOT NULL, inventory_item_id INTEGER NOT NULL,
  qty_milli INTEGER NOT NULL, PRIMARY KEY (menu_item_id, inventory_item_id));
CREATE TABLE option_recipe_line (id INTEGER PRIMARY KEY AUTOINCREMENT, option_kind TEXT NOT NULL,
  option_id INTEGER NOT NULL, inventory_item_id INTEGER NOT NULL, qty_milli INTEGER NOT NULL);
CREATE TABLE stock_entry (id INTEGER PRIMARY KEY AUTOINCREMENT, inventory_item_id INTEGER NOT NULL,
  type TEXT NOT NULL, qty_milli INTEGER NOT NULL, unit_cost_paise INTEGER NOT NULL DEFAULT 0,
  vendor_id INTEGER, bill_id INTEGER, source TEXT, note TEXT, created_by TEXT NOT NULL, at INTEGER NOT NULL);
CREATE TABLE vendor (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
  phone TEXT NOT NULL DEFAULT '', active INTEGER NOT NULL DEFAULT 1);
CREATE TABLE vendor_payment (id INTEGER PRIMARY KEY AUTOINCREMENT, vendor_id INTEGER NOT NULL,
  amount_paise INTEGER NOT NULL, mode TEXT NOT NULL, note TEXT NOT NULL DEFAULT '',
  created_by TEXT NOT NULL, created_at INTEGER NOT NULL);

CREATE TABLE self_order (id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id TEXT NOT NULL UNIQUE,
  table_id INTEGER, customer_name TEXT NOT NULL DEFAULT '', phone TEXT NOT NULL DEFAULT '',
  car_number TEXT NOT NULL DEFAULT '', car_colour TEXT NOT NULL DEFAULT '', spot TEXT NOT NULL DEFAULT '',
  note TEXT NOT NULL DEFAULT '', total_paise INTEGER NOT NULL, created_at INTEGER NOT NULL,
  status TEXT NOT NULL DEFAULT 'NEW', reason TEXT, bill_id INTEGER, reported INTEGER NOT NULL DEFAULT 0);
CREATE TABLE self_order_line (id INTEGER PRIMARY KEY AUTOINCREMENT, self_order_id INTEGER NOT NULL,
  menu_item_id INTEGER, name TEXT NOT NULL, qty INTEGER NOT NULL, price_paise INTEGER NOT NULL,
  variant_id INTEGER, addon_ids TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '');

-- Rows pulled from another counter by the sync client: which counter (origin) made them, under what id there.
CREATE TABLE sync_origin (kind TEXT NOT NULL, local_id INTEGER NOT NULL, origin TEXT NOT NULL, origin_id INTEGER NOT NULL,
  PRIMARY KEY (kind, local_id), UNIQUE (kind, origin, origin_id));

CREATE TABLE wa_campaign (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT NOT NULL, audience TEXT NOT NULL,
  weekday INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, active INTEGER NOT NULL DEFAULT 1);
CREATE TABLE wa_message (id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id INTEGER, phone TEXT NOT NULL,
  text TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'QUEUED', error TEXT NOT NULL DEFAULT '',
  created_at INTEGER NOT NULL, sent_at INTEGER);
CREATE TABLE wa_stop (phone TEXT NOT NULL PRIMARY KEY, at INTEGER NOT NULL);

CREATE INDEX bill_created ON bill(created_at);
CREATE INDEX bill_item_bill ON bill_item(bill_id);
CREATE INDEX payment_bill ON payment(bill_id);
CREATE INDEX stock_entry_item ON stock_entry(inventory_item_id, at);
