/* ZReport 页面脚本：报表页面、查询页面和CRUD页面生成的代码所调用的函数 */

/* 打印报表：控制条等带noprint样式的部分不打印 */
function printReport() {
	window.print();
}

/* CRUD页面：标签脚本放入initFunctions的函数在页面就绪后依次执行；getValues、setValues读写一个区域内带name的输入项 */
var CRUD = {
	initFunctions: [],
	getValues: function(id) {
		var values = {};
		$('#' + id).find(':input[name]').each(function() {
			values[this.name] = $(this).val();
		});
		return values;
	},
	setValues: function(id, values) {
		$('#' + id).find(':input[name]').each(function() {
			$(this).val(values[this.name] == null ? '' : values[this.name]);
		});
	}
};
$(function() {
	for (var i = 0; i < CRUD.initFunctions.length; i++) {
		CRUD.initFunctions[i]();
	}
});

/* datagrid、treegrid、tree标签：选项里有元素的id、url（json方法）和标签的其余属性 */
function createDatagrid(options) {
	$('#' + options.id).datagrid(options);
}

function createTreegrid(options) {
	$('#' + options.id).treegrid(options);
}

function createTree(options) {
	$('#' + options.id).tree(options);
}

/*
 * highcharts标签：把标签的属性发给queryService服务。服务回答的message是图表选项时（Highcharts.returnHightcharts）照用，
 * 否则按groupField（横轴）、catalogField（系列，没有时用title）汇总服务各行的valueField（没有时计行数）。
 * webroot是js方法在脚本前写入的上下文路径
 */
function createHighcharts(options) {
	var params = {};
	$.each(options, function(k, v) {
		if (typeof v != 'object') {
			params[k] = v;
		}
	});
	params.type = options.type == 'highcharts' ? 'column' : options.type;
	$.post(webroot + '/publish/' + options.queryService, params, function(res) {
		var message = $.trim(res.message || '');
		new Highcharts.Chart(message.charAt(0) == '{' ? eval('(' + message + ')') : zreport_chartOptions(params, res.datas || []));
	}, 'json');
}

function zreport_chartOptions(p, rows) {
	function field(f) {
		return f ? f.replace(/^\$\w*\{|\}$/g, '').toLowerCase() : null;
	}
	var group = field(p.groupField), catalog = field(p.catalogField), value = field(p.valueField);
	var categories = [], series = [], byName = {};
	$.each(rows, function(i, row) {
		var g = '' + row[group], c = catalog ? '' + row[catalog] : (p.title || ''), s = byName[c];
		if ($.inArray(g, categories) < 0) {
			categories.push(g);
		}
		if (!s) {
			series.push(s = byName[c] = { name: c, sums: {} });
		}
		s.sums[g] = (s.sums[g] || 0) + (value ? +row[value] || 0 : 1);
	});
	$.each(series, function(i, s) {
		s.data = $.map(categories, function(g) {
			return s.sums[g] || 0;
		});
		delete s.sums;
	});
	return { chart: { renderTo: p.id, type: p.type }, title: { text: p.title || '' }, subtitle: { text: p.subtitles || '' },
		xAxis: { categories: categories }, yAxis: { min: 0, title: { text: p.valueTitle || '' } }, series: series };
}

/* 表头的排序图标：按图标所在列给表格的明细行排序，依次为升序、降序、原来的次序 */
function zreport_doOrder(img) {
	var table = img.getAttribute('parenttable') ? $('#' + img.getAttribute('parenttable')) : $(img).closest('table');
	var index = +img.getAttribute('index');
	var order = { '': 'up', up: 'down', down: '' }[img.getAttribute('order') || ''];
	table.find('img[type=orderImage]').each(function() {
		this.setAttribute('order', '');
		this.src = this.getAttribute('image_natural');
	});
	img.setAttribute('order', order);
	img.src = img.getAttribute(order ? 'image_' + order : 'image_natural');
	var rows = table.find('tr[part=detail]');
	rows.each(function(i) {
		if (this.zreportIndex == null) {
			this.zreportIndex = i;
		}
	});
	var sorted = rows.get().sort(function(a, b) {
		if (!order) {
			return a.zreportIndex - b.zreportIndex;
		}
		var x = $.trim($(a.cells[index]).text()), y = $.trim($(b.cells[index]).text());
		var c = x === '' || y === '' || isNaN(x) || isNaN(y) ? x.localeCompare(y) : x - y;
		return order == 'up' ? c : -c;
	});
	var mark = $('<tr></tr>').insertBefore(rows.first());
	mark.after(sorted);
	mark.remove();
}

/* 年月条件项：在输入框下列出年份和十二个月，选中的年月按format（YYYY、YY、MM、M）填入 */
function yearmonth(input, format) {
	var year = /\d{4}/.test(input.value) ? +/\d{4}/.exec(input.value)[0] : new Date().getFullYear();
	$('#zreport_yearmonth').remove();
	var box = $('<div id="zreport_yearmonth" class="zreport-yearmonth"></div>').appendTo(document.body);
	box.css({ left: $(input).offset().left, top: $(input).offset().top + $(input).outerHeight() });
	function show() {
		box.html('<div><a href="#" year="-1">&lt;&lt;</a> ' + year + ' <a href="#" year="1">&gt;&gt;</a></div>');
		for (var m = 1; m <= 12; m++) {
			box.append('<a href="#" month="' + m + '">' + m + '月</a>');
		}
	}
	box.on('click', 'a', function() {
		if ($(this).attr('year')) {
			year += +$(this).attr('year');
			show();
		} else {
			var m = +$(this).attr('month');
			input.value = format.replace('YYYY', year).replace('YY', ('' + year).substring(2)).replace('MM', (m < 10 ? '0' : '') + m).replace('M', m);
			box.remove();
		}
		return false;
	});
	show();
}

/* 导出当前页excel：把页面上的报表（不含控制条等noprint部分）作为Excel能打开的文件下载 */
function automateExcelByCopy() {
	var body = $(document.body).clone();
	body.find('.noprint, script, form').remove();
	var a = document.createElement('a');
	a.href = URL.createObjectURL(new Blob(['<html><head><meta charset="UTF-8"></head><body>' + body.html() + '</body></html>'],
		{ type: 'application/vnd.ms-excel' }));
	a.download = document.title + '.xls';
	document.body.appendChild(a);
	a.click();
	$(a).remove();
}
